/**
 * Parses element 0 of a string array into a byte kind and exposes the remaining elements as
 * zero-based items.
 */
public final class TextPage {
   public byte kind;
   private String[] items;

   public TextPage(String[] values) {
      try {
         // The cast keeps only the low 8 bits, so "300" gives 44.
         this.kind = (byte)Integer.parseInt(values[0]);
      } catch (Exception ex) {
         // On a parse failure, kind stays 0.
         System.out.println("c0 err: " + values[0]);
      }

      this.items = values;
   }

   public final int count() {
      // Element 0 holds the kind, so it is not counted.
      return this.items.length - 1;
   }

   public final String getItem(int index) {
      // The index is shifted past the kind entry, and null entries read as empty strings.
      return this.items[index + 1] == null ? "" : this.items[index + 1];
   }
}
