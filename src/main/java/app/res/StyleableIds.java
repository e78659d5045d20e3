/*
 * Holds fixed integers grouped into twenty-seven public int arrays, styleableA through styleableZ
 * plus styleableUpper. Within each array the values are strictly ascending with no repeats, and
 * many values recur across arrays, as the notes on each array show.
 */
package app.res;

public final class StyleableIds {
   /**
    * Holds 29 values. Five of them also make up most of styleableD, and the run 2130903346 to
    * 2130903351 also appears in styleableX, along with 2130903765, 2130903943, 2130904091 and
    * 2130904226.
    */
   public static final int[] styleableA = new int[]{
      2130903116, 2130903123, 2130903124, 2130903346, 2130903347, 2130903348, 2130903349,
      2130903350, 2130903351, 2130903392, 2130903418, 2130903419, 2130903456, 2130903584, 2130903592, 2130903599,
      2130903600, 2130903604, 2130903619, 2130903645, 2130903765, 2130903889, 2130903943, 2130903962, 2130903963,
      2130904091, 2130904095, 2130904226, 2130904240
   };
   /**
    * Holds one value, as styleableC and styleableK do.
    */
   public static final int[] styleableB = new int[]{
      16842931
   };
   public static final int[] styleableC = new int[]{
      16843071
   };
   /**
    * Holds six values, all of them except 2130903261 also found in styleableA.
    */
   public static final int[] styleableD = new int[]{
      2130903116, 2130903123, 2130903261, 2130903584, 2130904095, 2130904240
   };
   /**
    * Holds eight values; the first, 16842994, also appears in styleableUpper.
    */
   public static final int[] styleableE = new int[]{
      16842994, 2130903188, 2130903191, 2130903753, 2130903754, 2130903885, 2130904031,
      2130904039
   };
   public static final int[] styleableF = new int[]{
      16843033, 2130904060, 2130904223, 2130904224
   };
   /**
    * Holds four values; the first, 16843074, is also the third value of styleableV.
    */
   public static final int[] styleableG = new int[]{
      16843074, 2130904217, 2130904218, 2130904219
   };
   /**
    * Holds seven values; the first, 16842804, is also the first value of styleableI.
    */
   public static final int[] styleableH = new int[]{
      16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
   };
   /**
    * Holds 22 values; 2130903559, 2130903569, 2130904146 and 2130904195 also form the last four
    * values of styleableW.
    */
   public static final int[] styleableI = new int[]{
      16842804, 2130903109, 2130903110, 2130903111, 2130903112, 2130903113, 2130903433,
      2130903434, 2130903435, 2130903436, 2130903438, 2130903439, 2130903440, 2130903441, 2130903460, 2130903523,
      2130903559, 2130903569, 2130903674, 2130903746, 2130904146, 2130904195
   };
   /**
    * The largest array, with 127 values. Its second value, 16842926, also starts styleableR, and
    * 2130903599 also appears in styleableA.
    */
   public static final int[] styleableJ = new int[]{
      16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044,
      2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054,
      2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063,
      2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072,
      2130903078, 2130903082, 2130903083, 2130903084, 2130903085, 2130903107, 2130903161, 2130903180, 2130903181,
      2130903182, 2130903183, 2130903184, 2130903193, 2130903194, 2130903212, 2130903223, 2130903275, 2130903276,
      2130903277, 2130903279, 2130903280, 2130903281, 2130903282, 2130903307, 2130903309, 2130903331, 2130903361,
      2130903409, 2130903414, 2130903415, 2130903421, 2130903426, 2130903446, 2130903447, 2130903452, 2130903453,
      2130903455, 2130903599, 2130903616, 2130903749, 2130903750, 2130903751, 2130903752, 2130903755, 2130903756,
      2130903757, 2130903758, 2130903759, 2130903760, 2130903761, 2130903762, 2130903763, 2130903919, 2130903920,
      2130903921, 2130903942, 2130903944, 2130903973, 2130903976, 2130903977, 2130903978, 2130903997, 2130904002,
      2130904004, 2130904005, 2130904050, 2130904051, 2130904108, 2130904169, 2130904171, 2130904172, 2130904173,
      2130904175, 2130904176, 2130904177, 2130904178, 2130904184, 2130904185, 2130904243, 2130904244, 2130904246,
      2130904247, 2130904285, 2130904295, 2130904296, 2130904297, 2130904298, 2130904299, 2130904300, 2130904301,
      2130904302, 2130904303, 2130904304
   };
   public static final int[] styleableK = new int[]{
      2130903089
   };
   /**
    * Holds four values, as styleableM does; their first values are adjacent integers.
    */
   public static final int[] styleableL = new int[]{
      16843016, 2130903209, 2130903210, 2130903211
   };
   public static final int[] styleableM = new int[]{
      16843015, 2130903185, 2130903195, 2130903196
   };
   /**
    * Holds nine values, sharing 16842927 with styleableX and 2130903419 with styleableA.
    */
   public static final int[] styleableN = new int[]{
      16842927, 16842948, 16843046, 16843047, 16843048, 2130903419, 2130903424, 2130903831,
      2130904025
   };
   public static final int[] styleableO = new int[]{
      16843436, 16843437
   };
   /**
    * Holds six values; all of them except 16843232 also appear in styleableQ.
    */
   public static final int[] styleableP = new int[]{
      16842766, 16842960, 16843156, 16843230, 16843231, 16843232
   };
   /**
    * Holds 23 values; 16842960 also appears in styleableP and styleableUpper.
    */
   public static final int[] styleableQ = new int[]{
      16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233,
      16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903073, 2130903075, 2130903091,
      2130903345, 2130903611, 2130903612, 2130903898, 2130904023, 2130904249
   };
   public static final int[] styleableR = new int[]{
      16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903959,
      2130904085
   };
   /**
    * Holds three values; 16843126 also appears in styleableU.
    */
   public static final int[] styleableS = new int[]{
      16843126, 16843465, 2130903908
   };
   public static final int[] styleableT = new int[]{
      2130903910, 2130903917
   };
   /**
    * Holds five values; 2130903943 also appears in styleableA and styleableX.
    */
   public static final int[] styleableU = new int[]{
      16842930, 16843126, 16843131, 16843362, 2130903943
   };
   /**
    * Holds fourteen values.
    */
   public static final int[] styleableV = new int[]{
      16843044, 16843045, 16843074, 2130904030, 2130904059, 2130904104, 2130904105,
      2130904109, 2130904209, 2130904210, 2130904211, 2130904254, 2130904266, 2130904267
   };
   /**
    * Holds sixteen values, ending with the four it shares with styleableI.
    */
   public static final int[] styleableW = new int[]{
      16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106,
      16843107, 16843108, 16843692, 16844165, 2130903559, 2130903569, 2130904146, 2130904195
   };
   /**
    * The second-largest array, with 30 values.
    */
   public static final int[] styleableX = new int[]{
      16842927, 16843072, 2130903186, 2130903263, 2130903264, 2130903346, 2130903347,
      2130903348, 2130903349, 2130903350, 2130903351, 2130903765, 2130903767, 2130903823, 2130903832, 2130903886,
      2130903887, 2130903943, 2130904091, 2130904093, 2130904094, 2130904226, 2130904230, 2130904231, 2130904232,
      2130904233, 2130904234, 2130904235, 2130904237, 2130904238
   };
   public static final int[] styleableY = new int[]{
      16842752, 16842970, 2130903912, 2130903915, 2130904197
   };
   public static final int[] styleableZ = new int[]{
      16842964, 2130903125, 2130903126
   };
   /**
    * Two of its three values also appear elsewhere: 16842960 in styleableP and styleableQ, and
    * 16842994 in styleableE.
    */
   public static final int[] styleableUpper = new int[]{
      16842960, 16842994, 16842995
   };
}
