package androidx.cardview;

public final class R {
  private R() {}

  public static final class color {
    public static final int cardview_dark_background;
    public static final int cardview_light_background;
    public static final int cardview_shadow_end_color;
    public static final int cardview_shadow_start_color;

    static {
      cardview_dark_background = 0x7f06002f;
      cardview_light_background = 0x7f060030;
      cardview_shadow_end_color = 0x7f060031;
      cardview_shadow_start_color = 0x7f060032;
    }

    private color() {}
  }

  public static final class dimen {
    public static final int cardview_compat_inset_shadow;
    public static final int cardview_default_elevation = 0x7f070056;
    public static final int cardview_default_radius = 0x7f070057;

    static {
      cardview_compat_inset_shadow = 0x7f070055;
    }

    private dimen() {}
  }

  public static final class style {
    public static final int Base_CardView = 0x7f12000d;
    public static final int CardView;
    public static final int CardView_Dark = 0x7f1200e3;
    public static final int CardView_Light = 0x7f1200e4;

    static {
      CardView = 0x7f1200e2;
    }

    private style() {}
  }

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f040086;
    public static final int cardCornerRadius = 0x7f040087;
    public static final int cardElevation = 0x7f040088;
    public static final int cardMaxElevation = 0x7f04008a;
    public static final int cardPreventCornerOverlap = 0x7f04008b;
    public static final int cardUseCompatPadding = 0x7f04008c;
    public static final int cardViewStyle;
    public static final int contentPadding = 0x7f0400e7;
    public static final int contentPaddingBottom = 0x7f0400e8;
    public static final int contentPaddingLeft = 0x7f0400ea;
    public static final int contentPaddingRight = 0x7f0400eb;
    public static final int contentPaddingTop = 0x7f0400ed;

    static {
      cardViewStyle = 0x7f04008d;
    }

    private attr() {}
  }

  public static final class styleable {
    public static final int CardView_android_minHeight;
    public static final int CardView_android_minWidth;
    public static final int CardView_cardBackgroundColor;
    public static final int CardView_cardCornerRadius;
    public static final int CardView_cardElevation;
    public static final int CardView_cardMaxElevation;
    public static final int CardView_cardPreventCornerOverlap;
    public static final int CardView_cardUseCompatPadding;
    public static final int CardView_contentPadding;
    public static final int CardView_contentPaddingBottom;
    public static final int CardView_contentPaddingLeft;
    public static final int CardView_contentPaddingRight;
    public static final int CardView_contentPaddingTop;
    public static final int[] CardView;

    static {
      CardView_android_minHeight = 0x00000001;
      CardView_android_minWidth = 0x00000000;
      CardView_cardBackgroundColor = 0x00000002;
      CardView_cardCornerRadius = 0x00000003;
      CardView_cardElevation = 0x00000004;
      CardView_cardMaxElevation = 0x00000005;
      CardView_cardPreventCornerOverlap = 0x00000006;
      CardView_cardUseCompatPadding = 0x00000007;
      CardView_contentPadding = 0x00000008;
      CardView_contentPaddingBottom = 0x00000009;
      CardView_contentPaddingLeft = 0x0000000a;
      CardView_contentPaddingRight = 0x0000000b;
      CardView_contentPaddingTop = 0x0000000c;
      CardView = new int[] {
        0x0101013f, 0x01010140, 0x7f040086, 0x7f040087, 
        0x7f040088, 0x7f04008a, 0x7f04008b, 0x7f04008c, 
        0x7f0400e7, 0x7f0400e8, 0x7f0400ea, 0x7f0400eb, 
        0x7f0400ed
      };
    }

    private styleable() {}
  }
}
