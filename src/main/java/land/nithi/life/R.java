package land.nithi.life;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int LifeTheme = 0x7f020000;
    }
}
