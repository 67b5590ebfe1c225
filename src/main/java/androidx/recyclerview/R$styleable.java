/*
 * Holds arrays of attribute ids, one array per styled element, and int constants that give the
 * position of a single attribute inside the RecyclerView array.
 */
package androidx.recyclerview;

public final class R$styleable {
  public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903079, 2130903330 };
  
  public static final int[] CoordinatorLayout = { 2130903329, 2130903441 };
  
  public static final int[] CoordinatorLayout_Layout = { 16842931, 2130903335, 2130903336, 2130903337, 2130903340, 2130903341, 2130903342 };
  
  public static final int[] FontFamily = { 2130903274, 2130903275, 2130903276, 2130903277, 2130903278, 2130903279, 2130903280 };
  
  public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903272, 2130903281, 2130903282, 2130903283, 2130903540 };
  
  public static final int[] GradientColor = { 
      16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 
      16844050, 16844051 };
  
  public static final int[] GradientColorItem = { 16843173, 16844052 };
  
  /**
   * The eleven entries here line up with the RecyclerView_ constants below, whose values run from
   * 0 to 10 with no gaps, so each constant is a position in this array.
   */
  public static final int[] RecyclerView = { 
      16842948, 16842993, 2130903265, 2130903266, 2130903267, 2130903268, 2130903269, 2130903334, 2130903406, 2130903429, 
      2130903435 };
  
  /**
   * Only the value counts, not where the constant is declared, so descendantFocusability at 1 may
   * appear before orientation at 0.
   */
  public static final int RecyclerView_android_descendantFocusability = 1;
  
  public static final int RecyclerView_android_orientation = 0;
  
  public static final int RecyclerView_fastScrollEnabled = 2;
  
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
  
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
  
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
  
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
  
  public static final int RecyclerView_layoutManager = 7;
  
  public static final int RecyclerView_reverseLayout = 8;
  
  /**
   * For example, RecyclerView_spanCount = 9 selects the tenth entry of RecyclerView.
   */
  public static final int RecyclerView_spanCount = 9;
  
  public static final int RecyclerView_stackFromEnd = 10;
}
