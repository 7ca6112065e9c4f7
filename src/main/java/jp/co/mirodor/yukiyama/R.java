package jp.co.mirodor.yukiyama;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

    	public static int app_name = 0x7f11001f;
    	public static int default_web_client_id = 0x7f11005d;
    	public static int facebook_app_id = 0x7f11006a;
    	public static int facebook_client_token = 0x7f11006b;
    	public static int fb_login_protocol_scheme = 0x7f11006f;
    	public static int google_api_key = 0x7f110071;
    	public static int google_app_id = 0x7f110072;
    	public static int project_id = 0x7f1100ea;
    	public static int twitter_key = 0x7f1100f5;
    	public static int twitter_secret = 0x7f1100f6;
    }

    public static final class id {
        private id() {
        }
        /**
         * id
         * 各種IDを以下に設定します。
         */

        public static int textView = 0x7f0801fd;
        public static int button = 0x7f08006d;
        public static int barcodeView = 0x7f08005b;
        public static int buttonLayout = 0x7f08006e;
        public static int qrReaderLayout = 0x7f080198;
        public static int button_image = 0x7f080070;
    }

    public static final class layout {
        private layout() {
        }

        /**
         * layout
         * 各種レイアウトのファイルを以下に設定します。
         */
        public static int activity_main = 0x7f0b001c;
        public static int activity_qr_code_read_in_view = 0x7f0b001d;
    }

    public static final class xml {
        private xml() {
        }

        /**
         * xml
         * 各種XMLリソースを以下に設定します。
         */
		public static int backup_rules = 0x7f140000;
		public static int data_extraction_rules = 0x7f140002;
		public static int filepaths = 0x7f140003;
    }

    public static final class drawable {
        private drawable() {
        }

        /**
         * drawable
         * 各種画像ファイルを以下に設定します。
         */
		public static int bak_ic_launcher_background = 0x7f070079;
		public static int bak_ic_launcher_foreground = 0x7f07007a;
		public static int btn_qr_cancel = 0x7f07007f;
		public static int btn_qr_image = 0x7f070080;
		public static int ic_launcher_background = 0x7f0700bc;
		public static int ic_launcher_foreground = 0x7f0700bd;
		public static int ic_launcher_foreground1 = 0x7f0700be;
		public static int ic_launcher_foreground2 = 0x7f0700bf;
		public static int ic_launcher_foreground3 = 0x7f0700c0;
    }

    public static final class style {
        private style() {
        }
        public static int Base_Theme_Yukiyama_renewal = 0x7f120079;
        public static int Theme_Yukiyama_renewal = 0x7f12027e;
        public static int AppTheme = 0x7f12000b;
    }

    public static final class color {
        private color() {
        }
        /**
         * color
         * 各種色情報を定義します
         *
         * */

        public static int colorPrimary = 0x7f050034;
        public static int colorPrimaryDark = 0x7f050035;
        public static int colorAccent = 0x7f050033;
    }

    public static final class mipmap {
        private mipmap() {
        }
        public static int push_icon = 0x7f0e0002;
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
    }
}
