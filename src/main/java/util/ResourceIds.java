/*
 * A table of drawable ids for the language flag icons, one field per language code, with the
 * region after an underscore as in es_us, pt_br, zh_cn and zh_tw. The values are copied from R
 * when IconIds is first initialized, and callers read them from these fields. The fields are not
 * final, so any code can reassign them.
 */
package util;

import com.iudesk.android.photo.editos.R;

/**
 * Resource ids used by util classes.
 */
public abstract class ResourceIds {

    /**
     * Flag icons of the app languages (util.Languages).
     */
    public abstract static class IconIds {
        public static int ic_ar = R.drawable.ic_ar;
        public static int ic_az = R.drawable.ic_az;
        public static int ic_bn = R.drawable.ic_bn;
        public static int ic_cs = R.drawable.ic_cs;
        public static int ic_de = R.drawable.ic_de;
        public static int ic_el = R.drawable.ic_el;
        public static int ic_en = R.drawable.ic_en;
        public static int ic_es = R.drawable.ic_es;
        public static int ic_es_us = R.drawable.ic_es_us;
        public static int ic_fa = R.drawable.ic_fa;
        public static int ic_fr = R.drawable.ic_fr;
        public static int ic_he = R.drawable.ic_he;
        public static int ic_hi = R.drawable.ic_hi;
        public static int ic_hu = R.drawable.ic_hu;
        public static int ic_id = R.drawable.ic_id;
        public static int ic_it = R.drawable.ic_it;
        public static int ic_ja = R.drawable.ic_ja;
        public static int ic_ko = R.drawable.ic_ko;
        public static int ic_ms = R.drawable.ic_ms;
        public static int ic_nl = R.drawable.ic_nl;
        public static int ic_pl = R.drawable.ic_pl;
        public static int ic_pt_br = R.drawable.ic_pt_br;
        public static int ic_ro = R.drawable.ic_ro;
        public static int ic_ru = R.drawable.ic_ru;
        public static int ic_sv = R.drawable.ic_sv;
        public static int ic_tr = R.drawable.ic_tr;
        public static int ic_uk = R.drawable.ic_uk;
        public static int ic_vi = R.drawable.ic_vi;
        public static int ic_zh_cn = R.drawable.ic_zh_cn;
        public static int ic_zh_tw = R.drawable.ic_zh_tw;
    }
}
