/*
 * Reads raw bytes from an underlying stream and hands out their Base64 encoding, with a CRLF after
 * every 19 four-character groups (76 characters). Each codeMore call moves leftover raw bytes to
 * the front of the raw buffer and tops it up with readMore until at least three bytes are present.
 * It then encodes every complete three-byte group and calls coded, so the inherited read methods
 * serve those bytes. At end of input, getLastQuantum pads the last one or two bytes with '=' and
 * marks the stream done.
 */
package com.drabenix.xquery.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that Base64-encodes the bytes of an underlying stream,
 * breaking the output into CRLF-separated lines.
 */
public class Base64EncodingInputStream extends AbstractCoderInputStream
{
	
	//-----------------------------------------------------
	// constructors 
	//-----------------------------------------------------
	//
		public Base64EncodingInputStream(InputStream input)
			{
				m_inputStream = input;
	    		 // Sizes the raw buffer to 57 × 100 = 5700 bytes and the coded buffer to 78 × 100
	    		 // = 7800, enough for 1900 groups of 4 characters (7600) plus at most 100 CRLFs
	    		 // (200).
	    		 initialize(BYTES_PER_RAW, BYTES_PER_CODED, QUANTA_PER_CHUNK);
			}
		
//-----------------------------------------------------
// metadata operations 
//-----------------------------------------------------
//
	        public int available() throws IOException    		
	        {
	                // Estimates the encoded size of what the underlying stream can give without
	                // blocking as 4/3 of it, plus coded bytes not yet sent; for example, 300
	                // available bytes add 400.
	                return super.available() + (m_inputStream.available()
	                               * BYTES_PER_CODED_QUANTUM / BYTES_PER_RAW_QUANTUM);
	        }
//-----------------------------------------------------
// operations 
//-----------------------------------------------------
//
	        protected final boolean codeMore() throws IOException
	        { 
	      	  
	        	int nextLineSize;
	                
	                // copy bytes from the end of the last reads buffer to the beginning 
	                // then readmore 
	                while((m_rawEnd - m_lastRawIndex)< BYTES_PER_RAW_QUANTUM)
	                {    
	                     // Copies the unread tail, at most two bytes, to the front, so readMore
	                     // appends after it and no byte is lost between reads.
	                     nextLineSize = -1;
	                     while (m_lastRawIndex < m_rawEnd)
	                        m_raw[++nextLineSize] = m_raw[++m_lastRawIndex];        

	                     m_rawEnd = nextLineSize;
	                         
	                         // Loops because a read can return fewer than three bytes; only end of
	                         // input stops it, and then the zero to two leftover bytes go to
	                         // getLastQuantum.
	                         if(!readMore())
	                         {
	                                m_allDone=true;
	                                    return getLastQuantum();
	                         }
	                }
	                int lastConverted=-1;
	                while((m_rawEnd - m_lastRawIndex) >= BYTES_PER_RAW_QUANTUM)	
	                {
	                	// The countdown starts at 20, so the first decrement gives 19 and the
	                	// first CRLF is written before the 20th group, never at the very start.
	                	--m_crlfCountDown;
	                	if(m_crlfCountDown == 0)
	                	{
	                		m_coded[++lastConverted] = LINEBREAK_1;
	                		m_coded[++lastConverted] = LINEBREAK_2;
	                		m_crlfCountDown = QUANTA_PER_LINE;
	                	}
	                	
	                		
		              int d1 = nextRaw();
		              int d2 = nextRaw();
		              int d3 = nextRaw();                  
		                  
		                  // Splits 24 bits into four 6-bit indexes: for the bytes 77, 97 and 110
		                  // this gives 19, 22, 5 and 46, written as "TWFu"; masking with
		                  // BYTES_PER_RAW_QUANTUM, whose value is 3, keeps d1's low two bits.
		                  m_coded[++lastConverted] = BASE64_LOOKUP[d1>>2];
		                  m_coded[++lastConverted] = BASE64_LOOKUP[((d1 & BYTES_PER_RAW_QUANTUM) << 4 ) |
		                                                           ((d2 & 0xF0) >> 4)];
		                  m_coded[++lastConverted] = BASE64_LOOKUP[((d2 & 0x0F) << 2) |
		                                                           ((d3 & 0xC0) >> 6)];
		                  m_coded[++lastConverted] = BASE64_LOOKUP[d3 & 0x3F];
		                                        
	                }
	                
		        coded(lastConverted);
	                
	                return true;
	        }
	        // appends to the bytes still left in the raw buffer
	        protected boolean readMore() throws IOException
	        {
	            // Reset before reading because the tail was already moved to the front, so
	            // consumption restarts at index 0 and new bytes land after m_rawEnd.
	            m_lastRawIndex = -1;
	            int read = m_inputStream.read(m_raw, m_rawEnd + 1,
	                                          m_raw.length - m_rawEnd - 1);
	            switch(read)
	                {
	                case -1:
	                    return false;
	                case 0:
	                    throw new IOException();
	                default:
	                    m_rawEnd += read;
	                }
	            return true;
	        }
	    
	        // encodes the final one or two remaining bytes with padding
	        private final  boolean getLastQuantum()
	        {
	                int lastConverted=-1; // the last index on which a value was placed in m_coded
	                int d;
	                
	    	    		--m_crlfCountDown;
	    	    		if(m_crlfCountDown == 0)
	    	    		{
	    	    			m_coded[++lastConverted] = LINEBREAK_1;
	    	    		    m_coded[++lastConverted] = LINEBREAK_2;
	    	    		}
	    	    		
	                // The difference counts the bytes still unread: one byte, such as 77, encodes
	                // as "TQ==", and two, such as 77 and 97, as "TWE=".
	                switch (m_rawEnd - m_lastRawIndex)
	                {
	                case 1:
	                   
	                    d = nextRaw();
	                    m_coded[++lastConverted]=BASE64_LOOKUP[d>>2];
	                    m_coded[++lastConverted]=BASE64_LOOKUP[(d & BYTES_PER_RAW_QUANTUM) <<4];
	                    m_coded[++lastConverted]=PAD_CHAR;
	                    break;
	                case 2:
	                    d = nextRaw();
	                    m_coded[++lastConverted]=BASE64_LOOKUP[d>>2];
	                    int d2 = nextRaw();
	                    m_coded[++lastConverted]=BASE64_LOOKUP[((d & BYTES_PER_RAW_QUANTUM) << 4) 
	                                         | ((d2 & 0xF0) >> 4)];
	                    m_coded[++lastConverted]=BASE64_LOOKUP[((d2 & 0x0F) << 2)];
	                    break;
	                // With nothing left over, the input ended on a group boundary; false makes
	                // read return -1 without coded being called, so a CRLF written above is never
	                // sent.
	                case 0:
	                    return false;
	                default:
	                    throw new RuntimeException("Internal Error ");
	                }
	            m_coded[++lastConverted]=PAD_CHAR;
	            coded(lastConverted);
	            return true;
	        }
	        
	        private static final byte[] BASE64_LOOKUP={   (byte)'A',(byte)'B',(byte)'C',(byte)'D',
	                                                      (byte)'E',(byte)'F',(byte)'G',(byte)'H',
	                                                      (byte)'I',(byte)'J',(byte)'K',(byte)'L',
	                                                      (byte)'M',(byte)'N',(byte)'O',(byte)'P',
	                                                      (byte)'Q',(byte)'R',(byte)'S',(byte)'T',
	                                                      (byte)'U',(byte)'V',(byte)'W',(byte)'X',
	                                                      (byte)'Y',(byte)'Z',(byte)'a',(byte)'b',
	                                                      (byte)'c',(byte)'d',(byte)'e',(byte)'f',
	                                                      (byte)'g',(byte)'h',(byte)'i',(byte)'j',
	                                                      (byte)'k',(byte)'l',(byte)'m',(byte)'n',
	                                                      (byte)'o',(byte)'p',(byte)'q',(byte)'r',
	                                                      (byte)'s',(byte)'t',(byte)'u',(byte)'v',
	                                                      (byte)'w',(byte)'x',(byte)'y',(byte)'z',
	                                                      (byte)'0',(byte)'1',(byte)'2',(byte)'3',
	                                                      (byte)'4',(byte)'5',(byte)'6',(byte)'7',
	                                                      (byte)'8',(byte)'9',(byte)'+',(byte)'/'};
	        
	        private static final char PAD_CHAR='=';
	        
	        private static final char LINEBREAK_1 = '\r';
	        private static final char LINEBREAK_2 = '\n';
	        
	        /**
	         * 19 groups make 76 characters per line; 57 raw bytes is 19 × 3, and the 78 coded
	         * bytes add the 2-byte CRLF.
	         */
	        private static final int QUANTA_PER_LINE = 19 ;
	        private static final int BYTES_PER_CODED = 78;
	        private static final int BYTES_PER_RAW = 57;
	        private static final int BYTES_PER_CODED_QUANTUM = 4;
	        private static final int BYTES_PER_RAW_QUANTUM = 3;
	        private static final int QUANTA_PER_CHUNK = 100;
    
        // decremented before each quantum, so a line break falls after every QUANTA_PER_LINE quanta
        private int m_crlfCountDown=QUANTA_PER_LINE + 1;
}
