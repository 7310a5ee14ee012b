/*
 * Holds a karma total and seven named sections, each carrying a relative and a weighted long
 * value. Fields are public and also have getters and setters, so both paths reach the same state.
 * The two section types are inner, non-static classes, so plain Java code can only create them
 * through an enclosing KarmaMeter, as in meter.new KarmaSection().
 */
package rocks.castl.castl.model.api;

/**
 * Karma meter data
 */
public class KarmaMeter {

   /**
    * A primitive long, so it reads 0 until set.
    */
   public long total;
   public KarmaSections sections;


   public long getTotal() {
      return total;
   }
   public KarmaSections getSections() {
      return sections;
   }
   public void setTotal(long total) {
      this.total = total;
   }
   public void setSections(KarmaSections sections) {
      this.sections = sections;
   }

   /**
    * Groups the seven sections; any of them is null until set.
    */
   public class KarmaSections {
      public KarmaSection caring;
      public KarmaSection connecting;
      public KarmaSection cummuniting;
      public KarmaSection enteraining;
      public KarmaSection exploring;
      public KarmaSection living;
      public KarmaSection sharing;

      public KarmaSection getCaring() {
         return caring;
      }

      public KarmaSection getConnecting() {
         return connecting;
      }

      public KarmaSection getCummuniting() {
         return cummuniting;
      }

      public KarmaSection getEnteraining() {
         return enteraining;
      }

      public KarmaSection getExploring() {
         return exploring;
      }

      public KarmaSection getLiving() {
         return living;
      }

      public KarmaSection getSharing() {
         return sharing;
      }

      public void setCaring(KarmaSection caring) {
         this.caring = caring;
      }

      public void setConnecting(KarmaSection connecting) {
         this.connecting = connecting;
      }

      public void setCummuniting(KarmaSection cummuniting) {
         this.cummuniting = cummuniting;
      }

      public void setEnteraining(KarmaSection enteraining) {
         this.enteraining = enteraining;
      }

      public void setExploring(KarmaSection exploring) {
         this.exploring = exploring;
      }

      public void setLiving(KarmaSection living) {
         this.living = living;
      }

      public void setSharing(KarmaSection sharing) {
         this.sharing = sharing;
      }
   }

   /**
    * One section's two values; both are longs and read 0 until set.
    */
   public class KarmaSection {
      public long relative;
      public long weighted;

      public long getRelative() {
         return relative;
      }

      public long getWeighted() {
         return weighted;
      }

      public void setRelative(long relative) {
         this.relative = relative;
      }

      public void setWeighted(long weighted) {
         this.weighted = weighted;
      }
   }

}
