/*
 * Compliance test that checks whether an input sequence gives identical output after being reset,
 * twice in a row. It sets the sequence up as a root child-axis navigator, records its first full
 * result in an OutputVerifier, then resets and replays it twice, comparing each replay node by
 * node with the recording. Any exception, including a verifier mismatch, is reported to the
 * ComplianceReport instead of being thrown, and the verifier is cleared in every case.
 * isCompatible accepts every configuration.
 */
package com.drabenix.xquery.framework.compliance.reset;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AxisTypes;
import com.drabenix.xquery.framework.compliance.ComplianceReport;
import com.drabenix.xquery.framework.compliance.ComplianceTest;
import com.drabenix.xquery.framework.compliance.OutputVerifier;
import com.drabenix.xquery.framework.compliance.ProfilerSequence;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.io.InputSequence;

public class RootResetCompliance implements ComplianceTest
{
    public final String getName()
    	{
    		  return( "root-reset-compliance" );
      }
    
    public final String getDescription()
    	{
    		  return( "Verifies that after reset of the root InputSequence " +
            "that the subsequent result is correct. This test is actually performed " +
            "several times to ensure subsequent reset." );
      }
 
    /**
     * Returns true whatever the optimization flag or profile, so this test is never skipped.
     */
    public final boolean isCompatible( boolean isOptimized,
    								   ProfilerSequence inputProfile )
    	throws TLException
    	{
    		  // no known compatibility restrictions
    		  return( true );
      }

   /*****************************************************************************
          @param  rt               QueryRuntime used by the OutputVerifier.
          @param  inputSequence    InputSequence to test.
          @param  profiler         ProfilerSequence with profile results.
          @param  result           ComplianceReport to record errors.
    *****************************************************************************/

   public final void test (QueryRuntime rt,
                           InputSequence inputSequence,
                           ProfilerSequence profiler,
                           ComplianceReport result)
      {
        // These checks run only with assertions enabled, and rt is not checked at all.
        assert inputSequence != null : 
          "RootResetCompliance::test(): inputSequence is null.";
        assert profiler != null : 
          "RootResetCompliance::test(): profilerSequence is null.";
        assert result != null : 
          "RootResetCompliance::test(): complianceReport is null.";

        // records the first result and verifies the later ones against it
        OutputVerifier verifier = new OutputVerifier(rt);

        try {
          //--------------------------------------
          // create the root InputSequence
          inputSequence.create( AxisTypes.CHILD, InputMode.NAVIGATE_ALL, true );
          inputSequence.includeMetaNode( 0, 0 );

          //--------------------------------------
          // start the root InputSequence
          inputSequence.start();

          //--------------------------------------
          // record the initial result
          verifier.enableAccumulation();
          // next moves to the first item before storeAll writes everything from depth 0 into the
          // verifier.
          inputSequence.next();
          inputSequence.storeAll(verifier, 0);
          // In accumulation mode this performs no check, so the first run can only fail through
          // the input sequence itself.
          verifier.setComplete();              

          //--------------------------------------
          verifier.enableVerification();      

          //--------------------------------------
          // perform first reset and verify result
          inputSequence.reset();
          // The replay repeats the same next and storeAll calls as the recording; each completed
          // node is compared as it arrives.
          inputSequence.next();
          inputSequence.storeAll(verifier, 0);
          // Throws if this replay produced fewer nodes than the recording.
          verifier.setComplete();
                    
          //--------------------------------------
          verifier.enableVerification();
          
          //--------------------------------------
          // perform second reset and verify result
          inputSequence.reset();
          // The enableVerification call just before this restarts comparison at the first recorded
          // node with numbering at 0, so the second replay is checked against the original
          // recording and not against the first replay.
          inputSequence.next();
          inputSequence.storeAll(verifier, 0);
          verifier.setComplete();

        } catch( TLException ex ) {
          // VerifierException is a TLException, so comparison failures end up here alongside
          // failures from the input sequence.
          result.error( ex );

        } catch( Throwable ex ) {
          // Runtime errors and assertion failures are also recorded rather than propagated, so
          // test always returns normally.
          result.error( ex );

        } finally {
          // Releases the recorded nodes whether the test passed or failed.
          verifier.clear();
          verifier = null;
        }
      }
}
