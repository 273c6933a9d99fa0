package com.prineto.player;

/** Android resource identifiers. **/
public final class R
{
    private R() {}

    public static final class drawable
    {
        public static int banner = 0x7f050000;
        public static int bulldog = 0x7f050001;
        public static int logo = 0x7f050053;
        public static int tv_banner = 0x7f050060;

        private drawable() {}
    }

    public static final class mipmap
    {
        public static int launcher = 0x7f0a0000;

        private mipmap() {}
    }
}
