/*
 * Pairs one join key with the list of cache entries mapped under it. The key is stored as its hash
 * code and the value returned by copyValue(true). add appends entries, calling reference once on
 * each entry it keeps. bind hands the list to a CacheDescriptor during matching.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.cache.CacheDescriptor;
import com.drabenix.xquery.cache.CacheEntry;

class HashJoinEntry {
   protected int m_hashCode;
   protected CacheEntry[] m_entries;
   protected int m_count;
   protected TypedValue m_value;
   private static final int DEFAULT_INITIAL_SIZE = 2;
   static Class hashJoinEntryClass;

   public HashJoinEntry(int hashCode, TypedValue value) {
      assert value != null : "HashJoinEntry(): value is null.";

      this.m_value = value.copyValue(true);
      this.m_hashCode = hashCode;
      this.m_entries = new CacheEntry[2];
      this.m_count = 0;
   }

   public void add(CacheEntry entry) {
      assert entry != null : "HashJoinEntry::add(): cacheEntry is null.";

      assert this.m_entries != null : "HashJoinEntry::add(): m_entries is null.";

      // Only an entry identical to the last one added is skipped. Consecutive repeats collapse,
      // but an entry seen again after a different one is stored and referenced a second time.
      if (this.m_count == 0 || this.m_entries[this.m_count - 1] != entry) {
         if (this.m_count >= this.m_entries.length) {
            // Grows by two slots at a time: 2, then 4, then 6.
            CacheEntry[] tmp = new CacheEntry[this.m_entries.length + 2];
            System.arraycopy(this.m_entries, 0, tmp, 0, this.m_entries.length);
            this.m_entries = tmp;
         }

         entry.reference();
         this.m_entries[this.m_count] = entry;
         ++this.m_count;
      }

   }

   public final int bind(CacheDescriptor window) {
      assert window != null : "HashJoinEntry::bind(): cacheDescriptor is null.";

      // Passes the internal array itself along with the live count; slots at or beyond m_count may
      // be null.
      window.set(this.m_entries, this.m_count);
      return this.m_count;
   }

   public void flush() {
      int ct = this.m_entries.length;
      while(--ct >= 0) {
         CacheEntry e = this.m_entries[ct];
         if (e != null) {
            e.flush();
         }
      }

   }

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
