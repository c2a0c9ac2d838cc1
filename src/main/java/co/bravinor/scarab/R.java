package co.bravinor.scarab;

/**
 * Resource identifiers referenced from code.
 */
public final class R {
    private R() {}

    // ── mipmap ─────────────────────────────────────────────────────────────────
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    // ── string ──────────────────────────────────────────────────────────────────
    public static final class string {
        private string() {}
        public static int app_name         = 0x7f0f001c;
        public static int brand_subtitle   = 0x7f0f0024;
    }

    // ── color ───────────────────────────────────────────────────────────────────
    public static final class color {
        private color() {}
        public static int scarab_bg          = 0x7f0502fd;
        public static int scarab_bg_deep     = 0x7f0502fe;
        public static int scarab_surface     = 0x7f050304;
        public static int scarab_surface_alt = 0x7f050305;
        public static int scarab_border      = 0x7f0502ff;
        public static int scarab_gold        = 0x7f050301;
        public static int scarab_gold_dim    = 0x7f050302;
        public static int scarab_text        = 0x7f050306;
        public static int scarab_muted       = 0x7f050303;
        public static int scarab_faint       = 0x7f050300;
        public static int band_secure        = 0x7f050024;
        public static int band_monitor       = 0x7f050023;
        public static int band_atrisk        = 0x7f050021;
        public static int band_critical      = 0x7f050022;
    }

    // ── drawable ────────────────────────────────────────────────────────────────
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background   = 0x7f070090;
        public static int ic_launcher_foreground   = 0x7f070091;
    }

    // ── style ────────────────────────────────────────────────────────────────────
    public static final class style {
        private style() {}
        public static int Theme_Scarab = 0x7f100274;
    }
}
