/**
 * Replaces substrings in place in a StringBuffer, and provides the search and case-insensitive
 * comparison that work needs. replaceAll finds each match with indexOf, deletes it, inserts the
 * new text and resumes searching just past the inserted text, so replacement text is never matched
 * again. An empty search string changes nothing. indexOf clamps a negative start to 0, scans for
 * the first character and then compares the rest. equalsIgnoreCase compares from the end, lowering
 * ASCII capitals by adding 32 and other characters above 127 through Character.toLowerCase, so
 * "Ab" equals "aB".
 */
public class StringUtils {
   private StringUtils() {
   }

   public static void replaceAll(StringBuffer buffer, String old, String nVal) {
      int oldLength = old.length();
      if(oldLength != 0) {
         int nMinusO = nVal.length();

         for(int i = indexOf(buffer, old, 0); i != -1; i = indexOf(buffer, old, i + nMinusO)) {
            buffer.delete(i, i + oldLength);
            buffer.insert(i, nVal);
         }

      }
   }

   public static String replace(String string, String old, String nVal) {
      StringBuffer buffer = new StringBuffer(string);
      replaceAll(buffer, old, nVal);
      return buffer.toString();
   }

   public static int indexOf(StringBuffer s, String psubString, int pfromIndex) {
      int len = s.length();
      int sublen = psubString.length();
      if(pfromIndex >= len) {
         return sublen == 0?len:-1;
      } else {
         if(pfromIndex < 0) {
            pfromIndex = 0;
         }

         if(sublen == 0) {
            return pfromIndex;
         } else {
            char firstChar = psubString.charAt(0);
            int max = len - sublen;

            for(int i = pfromIndex; i <= max; ++i) {
               if(s.charAt(i) != firstChar) {
                  ++i;

                  while(i <= max && s.charAt(i) != firstChar) {
                     ++i;
                  }
               }

               if(i <= max) {
                  int j = i + 1;
                  int end = j + sublen - 1;

                  for(int k = 1; j < end && s.charAt(j) == psubString.charAt(k); ++k) {
                     ++j;
                  }

                  if(j == end) {
                     return i;
                  }
               }
            }

            return -1;
         }
      }
   }

   public static boolean equalsIgnoreCase(String a, String b) {
      return a == b || b != null && b.length() == a.length() && regionMatchesIgnoreCase(a, b, a.length());
   }

   private static boolean regionMatchesIgnoreCase(String a, String b, int len) {
      boolean result = true;

      while(len > 0) {
         --len;
         char aChar = a.charAt(len);
         char bChar = b.charAt(len);
         if(aChar != bChar) {
            if(aChar >= 65 && aChar <= 90) {
               aChar += 32;
            } else if(aChar > 127) {
               aChar = Character.toLowerCase(aChar);
            }

            if(bChar >= 65 && bChar <= 90) {
               bChar += 32;
            } else if(bChar > 127) {
               bChar = Character.toLowerCase(bChar);
            }

            if(aChar != bChar) {
               result = false;
               break;
            }
         }
      }

      return result;
   }
}
