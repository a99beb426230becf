package bratania.android.res;

public final class R
{

  public static final class styleable
  {
    /** Attributes that are private to the library.
        <p>
        Includes the following attributes:
        <table border="2" width="85%" align="center" cellpadding="5">
            <colgroup align="left" />
            <colgroup align="left" />
            <tr><th>Attribute</th><th>Description</th></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__display_name bratania.android.res.res_f869b0ab__display_name}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__dx bratania.android.res.res_f869b0ab__dx}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__dy bratania.android.res.res_f869b0ab__dy}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__font__style bratania.android.res.res_f869b0ab__font__style}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__padding_bottom bratania.android.res.res_f869b0ab__padding_bottom}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__padding_left bratania.android.res.res_f869b0ab__padding_left}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__padding_right bratania.android.res.res_f869b0ab__padding_right}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__padding_top bratania.android.res.res_f869b0ab__padding_top}</code></td><td></td></tr>
            <tr><td><code>{@link #Res_f869b0ab_Font_res_f869b0ab__uri bratania.android.res.res_f869b0ab__uri}</code></td><td></td></tr>
        </table>
        @see #Res_f869b0ab_Font_res_f869b0ab__display_name
        @see #Res_f869b0ab_Font_res_f869b0ab__dx
        @see #Res_f869b0ab_Font_res_f869b0ab__dy
        @see #Res_f869b0ab_Font_res_f869b0ab__font__style
        @see #Res_f869b0ab_Font_res_f869b0ab__padding_bottom
        @see #Res_f869b0ab_Font_res_f869b0ab__padding_left
        @see #Res_f869b0ab_Font_res_f869b0ab__padding_right
        @see #Res_f869b0ab_Font_res_f869b0ab__padding_top
        @see #Res_f869b0ab_Font_res_f869b0ab__uri
     */
    public static final int[] Res_f869b0ab_Font =
    {
        0x7f04013d, 0x7f04013e, 0x7f04013f, 0x7f040141, 0x7f040143, 0x7f040144,
        0x7f040145, 0x7f040146, 0x7f040147
    };

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__display_name}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a string value, such as "<code>regular</code>".

        @attr name bratania.android.res:res_f869b0ab__display_name
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__dx}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__dx
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__dy}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__dy
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__font__style}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
    	or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
        <p>Must be one of the following constant values.</p>
        <table>
        <colgroup align="left" />
        <colgroup align="left" />
        <colgroup align="left" />
        <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
        <tr><td><code>normal</code></td><td>0</td><td></td></tr>
        <tr><td><code>italic</code></td><td>1</td><td></td></tr>
        </table>

        @attr name bratania.android.res:res_f869b0ab__font__style
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__padding_bottom}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__padding_bottom
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__padding_left}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__padding_left
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__padding_right}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__padding_right
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__padding_top}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__padding_top
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;

    /** <p>
        This symbol is the offset where the {@link bratania.android.res.R.attr#res_f869b0ab__uri}
        attribute's value can be found in the {@link #Res_f869b0ab_Font} array.
        <p>
        May be a floating point value, such as "<code>1.2</code>".

        @attr name bratania.android.res:res_f869b0ab__uri
    */
    public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
  }

  public static final class style
  {
    /** A base application theme base helper with <code>android:windowBackground</code>.
        @see bratania.android.res.R.style#Res_F869B0AB__BaseTheme_Translucent_NoActionBar
     */
    public static final int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 0x7f1100e6;

    /** A base application theme customized for this application.
     */
    public static final int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 0x7f1100e7;

    /** A theme for activities with translucent and transparent.
        <p>
        In this theme,
        <ul>
        <li><code>android:windowBackground</code> is set to a default color
        in {@link bratania.android.res.R.style#Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar}.</li>
        <li>{@link android.R.style#Theme_NoTitleBar} is applied.</li>
        <li>{@link android.R.style#Theme_NoDisplay} is applied.</li>
        </ul>
     */
    public static final int Res_F869B0AB__Theme_Translucent_NoActionBar = 0x7f1100e8;
  }

  public static final class integer
  {
    /** The maximum menu order.
     */
    public static final int res_f869b0ab__menu_order__max = 0x7f0a0020;
  }

  public static final class dimen
  {
    /** The size (width and height) of action's icon.
     */
    public static final int res_f869b0ab__action_icon__size = 0x7f0700e9;

    /** The recommended margin for the application widgets.
     */
    public static final int res_f869b0ab__app_widget__margin = 0x7f0700ea;

    /** 1.0 cell.
     */
    public static final int res_f869b0ab__app_widget__min_width_1_cell = 0x7f0700eb;

    /** 1.5 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f0700ec;

    /** 2.0 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_2_cells = 0x7f0700ed;

    /** 2.5 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f0700ee;

    /** 3.0 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_3_cells = 0x7f0700ef;

    /** 3.5 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f0700f0;

    /** 4.0 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_4_cells = 0x7f0700f1;

    /** 5.0 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_5_cells = 0x7f0700f2;

    /** 6.0 cells.
     */
    public static final int res_f869b0ab__app_widget__min_width_6_cells = 0x7f0700f3;

    /** A small text size.
     */
    public static final int res_f869b0ab__text_size__small = 0x7f0700f4;
  }

  public static final class bool
  {
    public static final int res_f869b0ab__apis__10_plus = 0x7f05001d;

    public static final int res_f869b0ab__apis__11_plus = 0x7f05001e;

    public static final int res_f869b0ab__apis__12_plus = 0x7f05001f;

    public static final int res_f869b0ab__apis__13_plus = 0x7f050020;

    public static final int res_f869b0ab__apis__14_plus = 0x7f050021;

    public static final int res_f869b0ab__apis__15_plus = 0x7f050022;

    public static final int res_f869b0ab__apis__16_plus = 0x7f050023;

    public static final int res_f869b0ab__apis__17_plus = 0x7f050024;

    public static final int res_f869b0ab__apis__18_plus = 0x7f050025;

    public static final int res_f869b0ab__apis__19_plus = 0x7f050026;

    public static final int res_f869b0ab__apis__20_plus = 0x7f050027;

    public static final int res_f869b0ab__apis__21_plus = 0x7f050028;

    public static final int res_f869b0ab__apis__22_plus = 0x7f050029;

    public static final int res_f869b0ab__apis__23_plus = 0x7f05002a;

    public static final int res_f869b0ab__apis__24_plus = 0x7f05002b;

    public static final int res_f869b0ab__apis__25_plus = 0x7f05002c;

    public static final int res_f869b0ab__apis__26_plus = 0x7f05002d;

    public static final int res_f869b0ab__apis__27_plus = 0x7f05002e;

    public static final int res_f869b0ab__apis__28_plus = 0x7f05002f;

    public static final int res_f869b0ab__apis__29_plus = 0x7f050030;

    public static final int res_f869b0ab__apis__30_plus = 0x7f050031;

    public static final int res_f869b0ab__apis__4_plus = 0x7f050032;

    public static final int res_f869b0ab__apis__5_plus = 0x7f050033;

    public static final int res_f869b0ab__apis__6_plus = 0x7f050034;

    public static final int res_f869b0ab__apis__7_plus = 0x7f050035;

    public static final int res_f869b0ab__apis__8_plus = 0x7f050036;

    public static final int res_f869b0ab__apis__9_plus = 0x7f050037;

    public static final int res_f869b0ab__apis__less_than_10 = 0x7f050038;

    public static final int res_f869b0ab__apis__less_than_11 = 0x7f050039;

    public static final int res_f869b0ab__apis__less_than_12 = 0x7f05003a;

    public static final int res_f869b0ab__apis__less_than_13 = 0x7f05003b;

    public static final int res_f869b0ab__apis__less_than_14 = 0x7f05003c;

    public static final int res_f869b0ab__apis__less_than_15 = 0x7f05003d;

    public static final int res_f869b0ab__apis__less_than_16 = 0x7f05003e;

    public static final int res_f869b0ab__apis__less_than_17 = 0x7f05003f;

    public static final int res_f869b0ab__apis__less_than_18 = 0x7f050040;

    public static final int res_f869b0ab__apis__less_than_19 = 0x7f050041;

    public static final int res_f869b0ab__apis__less_than_20 = 0x7f050042;

    public static final int res_f869b0ab__apis__less_than_21 = 0x7f050043;

    public static final int res_f869b0ab__apis__less_than_22 = 0x7f050044;

    public static final int res_f869b0ab__apis__less_than_23 = 0x7f050045;

    public static final int res_f869b0ab__apis__less_than_24 = 0x7f050046;

    public static final int res_f869b0ab__apis__less_than_25 = 0x7f050047;

    public static final int res_f869b0ab__apis__less_than_26 = 0x7f050048;

    public static final int res_f869b0ab__apis__less_than_27 = 0x7f050049;

    public static final int res_f869b0ab__apis__less_than_28 = 0x7f05004a;

    public static final int res_f869b0ab__apis__less_than_29 = 0x7f05004b;

    public static final int res_f869b0ab__apis__less_than_30 = 0x7f05004c;

    public static final int res_f869b0ab__apis__less_than_4 = 0x7f05004d;

    public static final int res_f869b0ab__apis__less_than_5 = 0x7f05004e;

    public static final int res_f869b0ab__apis__less_than_6 = 0x7f05004f;

    public static final int res_f869b0ab__apis__less_than_7 = 0x7f050050;

    public static final int res_f869b0ab__apis__less_than_8 = 0x7f050051;

    public static final int res_f869b0ab__apis__less_than_9 = 0x7f050052;
  }

  public static final class attr
  {
    /** The font's display name.
         
        <p>Must be a string value, such as "<code>Robot Regular</code>".
     */
    public static final int res_f869b0ab__display_name = 0x7f04013d;

    /** dx
     */
    public static final int res_f869b0ab__dx = 0x7f04013e;

    /** dy
     */
    public static final int res_f869b0ab__dy = 0x7f04013f;

    /** The attribute of {@link bratania.android.res.widget.Font}.
         
        <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
    	or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         @see res_f869b0ab__display_name
         @see res_f869b0ab__dx
         @see res_f869b0ab__dy
         @see res_f869b0ab__uri
         @see res_f869b0ab__font__style
     */
    public static final int res_f869b0ab__font = 0x7f040140;

    /** The style of the font.
         
        <p>Must be one of the following constant values.</p>
        <table>
        <colgroup align="left" />
        <colgroup align="left" />
        <colgroup align="left" />
        <tr><th>Constant</th><th>Value</th><th>Description</th></tr>
        <tr><td><code>normal</code></td><td>0</td><td></td></tr>
        <tr><td><code>italic</code></td><td>1</td><td></td></tr>
        </table>
     */
    public static final int res_f869b0ab__font__style = 0x7f040141;

    /** The attribute of {@link bratania.android.res.widget.Font}.
         
        <p>Must be a reference to another resource, in the form "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>"
    	or to a theme attribute in the form "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         @see res_f869b0ab__display_name
         @see res_f869b0ab__dx
         @see res_f869b0ab__dy
         @see res_f869b0ab__uri
         @see res_f869b0ab__font
     */
    public static final int res_f869b0ab__fonts = 0x7f040142;

    /** Padding's bottom
     */
    public static final int res_f869b0ab__padding_bottom = 0x7f040143;

    /** Padding's left
     */
    public static final int res_f869b0ab__padding_left = 0x7f040144;

    /** Padding's right
     */
    public static final int res_f869b0ab__padding_right = 0x7f040145;

    /** Padding's top
     */
    public static final int res_f869b0ab__padding_top = 0x7f040146;

    /** The uri of the font.
     */
    public static final int res_f869b0ab__uri = 0x7f040147;
  }
}
