/*
 * Stand-in for the vendor's P2P tunnel SDK, which can't be had here, written from its callers
 * (TUTK, TUTKService) with only the members they call. A device is found by its UDID through the
 * system property tutk.device.<UDID>, whose value host:port is where the device's web port (the
 * remote port that the callers map) answers on this machine. A session is a device that accepted
 * a TCP connection; a port mapping listens on 127.0.0.1:localPort and forwards each accepted
 * connection both ways to the device.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class P2PTunnelAPIs {
    /** The agent is not initialized. */
    static final int ER_NOT_INITIALIZED = -1;
    /** The agent already holds as many sessions as it was initialized for. */
    static final int ER_EXCEED_MAX_SESSION = -2;
    /** No device address is set for the UDID. */
    static final int ER_UNKNOWN_DEVICE = -3;
    /** The device did not accept a connection. */
    static final int ER_DEVICE_NOT_ANSWERING = -4;
    /** The session id names no open session. */
    static final int ER_INVALID_SID = -5;
    /** The local port could not be bound. */
    static final int ER_BIND_LOCAL_PORT = -6;

    private static final int CONNECT_TIMEOUT_MS = 3000;

    public interface IP2PTunnelCallback {
        void onTunnelStatusChanged(int nErrCode, int nSID);

        void onTunnelSessionInfoChanged(sP2PTunnelSessionInfo info);
    }

    private final IP2PTunnelCallback callback;
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, Mapping> mappings = new HashMap<>();
    private boolean initialized;
    private int maxSessions;
    private int nextSid;
    private int nextMapIndex;

    public P2PTunnelAPIs(IP2PTunnelCallback callback) {
        this.callback = callback;
    }

    public synchronized int P2PTunnelAgentInitialize(int maxSessions) {
        this.maxSessions = maxSessions;
        initialized = true;
        return 0;
    }

    public synchronized void P2PTunnelAgentDeInitialize() {
        for (int sid : new ArrayList<>(sessions.keySet())) {
            P2PTunnelAgent_Disconnect(sid);
        }
        initialized = false;
    }

    /** Returns a new session id, or a negative code; errFromDevice[0] gets 0 or that code. */
    public int P2PTunnelAgent_Connect(String udid, byte[] authData, int authDataLength, int[] errFromDevice) {
        int result = connect(udid);
        errFromDevice[0] = Math.min(result, 0);
        return result;
    }

    private synchronized int connect(String udid) {
        if (!initialized) return ER_NOT_INITIALIZED;
        if (sessions.size() >= maxSessions) return ER_EXCEED_MAX_SESSION;
        String address = System.getProperty("tutk.device." + udid);
        if (address == null) return ER_UNKNOWN_DEVICE;
        int colon = address.lastIndexOf(':');
        InetSocketAddress device = new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
        try (Socket probe = new Socket()) {
            probe.connect(device, CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            return ER_DEVICE_NOT_ANSWERING;
        }
        int sid = nextSid++;
        sessions.put(sid, new Session(sid, device));
        callback.onTunnelSessionInfoChanged(new sP2PTunnelSessionInfo(sid, udid, address));
        return sid;
    }

    public synchronized int P2PTunnel_SetBufSize(int sid, int size) {
        Session session = sessions.get(sid);
        if (session == null) return ER_INVALID_SID;
        session.bufSize = size;
        return 0;
    }

    /** Returns a mapping index, or a negative code when the session is unknown or the port taken. */
    public synchronized int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        Session session = sessions.get(sid);
        if (session == null) return ER_INVALID_SID;
        ServerSocket server;
        try {
            server = new ServerSocket(localPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return ER_BIND_LOCAL_PORT;
        }
        Mapping mapping = new Mapping(session, server);
        int index = nextMapIndex++;
        mappings.put(index, mapping);
        mapping.acceptor.start();
        return index;
    }

    public synchronized void P2PTunnelAgent_StopPortMapping(int index) {
        Mapping mapping = mappings.remove(index);
        if (mapping != null) mapping.close();
    }

    public synchronized void P2PTunnelAgent_Disconnect(int sid) {
        if (sessions.remove(sid) == null) return;
        mappings.values().removeIf(mapping -> {
            if (mapping.session.sid != sid) return false;
            mapping.close();
            return true;
        });
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static final class Session {
        final int sid;
        final InetSocketAddress device;
        volatile int bufSize;

        Session(int sid, InetSocketAddress device) {
            this.sid = sid;
            this.device = device;
        }
    }

    private final class Mapping {
        final Session session;
        final ServerSocket server;
        final Set<Link> links = new HashSet<>();
        final Thread acceptor = new Thread(this::accept, "P2PTunnel-map");

        Mapping(Session session, ServerSocket server) {
            this.session = session;
            this.server = server;
            acceptor.setDaemon(true);
        }

        void accept() {
            while (true) {
                Socket client;
                try {
                    client = server.accept();
                } catch (IOException closed) {
                    return;
                }
                Socket device = new Socket();
                try {
                    if (session.bufSize > 0) {
                        for (Socket s : new Socket[] {client, device}) {
                            s.setReceiveBufferSize(session.bufSize);
                            s.setSendBufferSize(session.bufSize);
                        }
                    }
                    device.connect(session.device, CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    closeQuietly(client);
                    closeQuietly(device);
                    if (!server.isClosed()) callback.onTunnelStatusChanged(ER_DEVICE_NOT_ANSWERING, session.sid);
                    continue;
                }
                Link link = new Link(client, device);
                synchronized (this) {
                    if (server.isClosed()) {
                        link.close();
                        return;
                    }
                    links.add(link);
                }
                link.pipe(client, device);
                link.pipe(device, client);
            }
        }

        /** Returns once the local port is free: the kernel holds it while accept is still blocked. */
        void close() {
            synchronized (this) {
                closeQuietly(server);
                for (Link link : new ArrayList<>(links)) link.close();
            }
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** One forwarded connection: closed when both directions ended, or either failed. */
        private final class Link {
            final Socket client;
            final Socket device;
            int directionsEnded;

            Link(Socket client, Socket device) {
                this.client = client;
                this.device = device;
            }

            void pipe(Socket from, Socket to) {
                Thread thread = new Thread(() -> {
                    byte[] buffer = new byte[8192];
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
                        ended(to);
                    } catch (IOException e) {
                        close();
                    }
                }, "P2PTunnel-link");
                thread.setDaemon(true);
                thread.start();
            }

            synchronized void ended(Socket to) throws IOException {
                to.shutdownOutput();
                if (++directionsEnded == 2) close();
            }

            void close() {
                closeQuietly(client);
                closeQuietly(device);
                synchronized (Mapping.this) {
                    links.remove(this);
                }
            }
        }
    }
}
