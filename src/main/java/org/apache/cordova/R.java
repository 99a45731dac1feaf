package org.apache.cordova;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020043;
        public static final int splash=0x7f02004c;
    }
    public static final class id {
        public static final int appView=0x7f0c003f;
    }
    public static final class layout {
        public static final int main=0x7f03000f;
    }
    public static final class string {
        public static final int app_name=0x7f0700d0;
        public static final int go=0x7f0700e1;
    }
    public static final class xml {
        public static final int config=0x7f050000;
    }
}
