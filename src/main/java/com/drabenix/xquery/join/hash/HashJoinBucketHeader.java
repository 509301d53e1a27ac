/*
 * Holds the key entries that share one hash bucket, in a growable array searched linearly. map
 * finds the entry whose stored hash code and value equal the incoming key, or appends a new one,
 * and then attaches the cache entry to it. match runs the same search and, on a hit, binds that
 * entry's cache entries into the caller's window.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.cache.CacheEntry;

class HashJoinBucketHeader {
   private HashJoinEntry[] m_entries = new HashJoinEntry[32];
   private int m_count = 0;
   private static final int ENTRY_ARRAY_SIZE = 32;
   static Class hashJoinBucketHeaderClass;

   public HashJoinBucketHeader() {
   }

   public int match(int hashCode, TypedValue typedValue, CacheDescriptor cacheWindow) throws TLException {
      assert typedValue != null : "HashJoinTable::match(): typedValue is null.";

      int r = 0;

      for(int i = 0; i < this.m_count; ++i) {
         HashJoinEntry e = this.m_entries[i];
         // The cheap int comparison runs first, so compare is only called on entries whose hash
         // codes agree. On no hit the method returns 0 and leaves cacheWindow untouched.
         if (e.m_hashCode == hashCode && typedValue.compare(e.m_value) == 0) {
            r = e.bind(cacheWindow);
            break;
         }
      }

      return r;
   }

   public void map(int hashCode, TypedValue typedValue, CacheEntry cacheEntry) throws TLException {
      assert typedValue != null : "HashJoinBucketHeader::map(): key is null.";

      boolean found = false;
      HashJoinEntry e = null;

      int i;
      for(i = 0; i < this.m_count; ++i) {
         e = this.m_entries[i];
         if (e.m_hashCode == hashCode && typedValue.compare(e.m_value) == 0) {
            found = true;
            break;
         }
      }

      if (!found) {
         // Grows when one slot is left, to twice the current count. With 32 slots, inserting at
         // count 31 allocates 62; the next growth comes at count 61. The last slot of any array is
         // therefore never written.
         if (this.m_count + 1 == this.m_entries.length) {
            HashJoinEntry[] tmp = new HashJoinEntry[this.m_count << 1];
            System.arraycopy(this.m_entries, 0, tmp, 0, this.m_count);
            this.m_entries = tmp;
         }

         e = new HashJoinEntry(hashCode, typedValue);
         this.m_entries[this.m_count] = e;
         ++this.m_count;
      }

      // Runs for both found and new entries, so repeated keys accumulate cache entries under a
      // single HashJoinEntry.
      e.add(cacheEntry);
   }

   public void flush() {
      int ct = this.m_entries.length;
      // Walks the full array length rather than m_count, skipping the null slots past the last
      // entry.
      while(--ct >= 0) {
         HashJoinEntry e = this.m_entries[ct];
         if (e != null) {
            e.flush();
         }
      }

   }

   public int getCount() {
      return this.m_count;
   }

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
