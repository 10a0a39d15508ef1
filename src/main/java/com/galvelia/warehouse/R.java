package com.galvelia.warehouse;

/**
 * 资源索引类。
 */
public final class R {

    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int wms_logo = 0x7F040013;
    }

    public static final class color {
        private color() {
        }

        public static int wms_logo_background = 0x7F020008;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7F080000;
    }
}
