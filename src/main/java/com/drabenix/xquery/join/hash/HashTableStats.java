/*
 * Extends DeepHashJoinTable to count calls and print a summary on close. map and the two-argument
 * match each increment a counter before delegating to the superclass. close prints the four
 * counters and resets them to zero. It then reports bucket usage from the inherited m_headers
 * array and finally closes the underlying table.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.io.InputSequence;

public class HashTableStats extends DeepHashJoinTable {
   private int m_tvMatch = 0;
   private int m_isMatch;
   private int m_tvMap;
   private int m_isMap;

   public HashTableStats(QueryRuntime queryRuntime, int estimatedSizeInMemory) {
      super(queryRuntime, estimatedSizeInMemory);
   }

   /**
    * The class that generated code builds in place of DeepHashJoinTable under -Dxquery.stats;
    * it takes the same constructor.
    */
   public final static ClassInfo CLASS = new ClassInfo(classForName("com.drabenix.xquery.join.hash.HashTableStats"));

   public void close() {
      System.out.println("\nMapped " + this.m_tvMap + " TypedValue(s).");
      System.out.println("Mapped " + this.m_isMap + " InputSequence(s).");
      System.out.println("Matched " + this.m_tvMatch + " TypedValue(s).");
      System.out.println("Matched " + this.m_isMatch + " InputSequence(s).");
      this.m_tvMap = 0;
      this.m_isMap = 0;
      this.m_tvMatch = 0;
      this.m_isMatch = 0;
      int headerCount = 0;
      int totalCount = 0;

      // Loops to m_modulo inclusive, treating it as the last bucket index. The average is total
      // entries divided by non-null headers; for example, 3 headers holding 10 entries print
      // 3.3333333.
      for(int i = 0; i <= this.m_modulo; ++i) {
         HashJoinBucketHeader h = this.m_headers[i];
         if (h != null) {
            ++headerCount;
            totalCount += h.getCount();
         }
      }

      System.out.println("Used " + headerCount + " headers, averaging " + (float)totalCount / (float)headerCount + " entries each.");
      super.close();
   }

   public final int match(HashCursor hashCursor, TypedValue typedValue) throws TLException {
      ++this.m_tvMatch;
      return super.match(hashCursor, typedValue);
   }

   public void map(InputSequence inputSequence, TypedValue typedValue) throws TLException {
      ++this.m_tvMap;
      super.map(inputSequence, typedValue);
   }
}
