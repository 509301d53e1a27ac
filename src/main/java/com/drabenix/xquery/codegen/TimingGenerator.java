/*
 * Emits JVM bytecode that adds timing to a generated query method. initialize adds constant-pool
 * references to TimingReport and ClockTimer members and claims a local slot. initializeReport
 * emits code that creates a TimingReport in that slot, register emits per-step name registration,
 * reportGlobal and reportLocal emit clock readings passed to the report, and issueReport emits the
 * final report call. The calls must follow that order, since every emitting method reads the pool
 * indexes and local slot that initialize stores. When the generator is inactive each method does
 * nothing, so callers can invoke them unconditionally.
 */
package com.drabenix.xquery.codegen;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.plan.physical.AbstractPhysicalStep;
import com.drabenix.xquery.plan.physical.PhysicalStep;

class TimingGenerator {

    /**
     * Phase selectors passed as timeIndex; the values match TimingReport's constants of the same
     * names because the emitted code hands them straight to TimingReport, which uses them as array
     * indexes.
     */
    static final int TOTAL_TIME = 0;
    static final int PREAMBLE_TIME = 1;
    static final int MAIN_TIME = 2;
    static final int CLEANUP_TIME = 3;

    /**
     * Fixed at construction; when false, initialize adds nothing to the constant pool and every
     * emitting method writes no bytes.
     */
    private final boolean m_isActive;

    private final ConstantPool m_constantPool;

    /**
     * Local variable slot that holds the TimingReport reference in the generated method; set by
     * initialize and loaded by every later emitted call.
     */
    private short m_timingReportIndex;

    /**
     * Constant-pool indexes filled by initialize and written as operands of the emitted
     * instructions; they stay zero until initialize runs, so the emitting methods depend on it
     * being called first.
     */
    private short m_timingReport;
    private short m_getClocks;
    private short m_timingReportConstructor;
    private short m_register;
    private short m_reportGlobal;
    private short m_reportPreamble;
    private short m_reportMain;
    private short m_reportCleanup;
    private short m_report;

    /**
     * Internal class names resolved once during class initialization: each initializer calls
     * classForName only if the cached static Class field is still null, and stores the result
     * there. This works because the cache fields at the end of the class have no initializers, so
     * textual-order static initialization does not reset them after these lines run.
     */
    private static final CharArrayReference CLOCK_TIMER =
        CodeGenerator.internalizeClassName(TimingGenerator.clockTimerClass == null ?
                                           TimingGenerator.clockTimerClass =
                                               classForName("com.drabenix.xquery.codegen.ClockTimer") :
                                                   TimingGenerator.clockTimerClass);

    private static final CharArrayReference TIMING_REPORT =
        CodeGenerator.internalizeClassName(TimingGenerator.timingReportClass == null ?
                                           TimingGenerator.timingReportClass =
                                               classForName("com.drabenix.xquery.codegen.TimingReport") :
                                                   TimingGenerator.timingReportClass);
    

    /**
     * DynamicContext is needed only as the parameter type of the report(DynamicContext) method
     * reference.
     */
    private static final CharArrayReference DYNAMIC_CONTEXT =
        CodeGenerator.internalizeClassName(TimingGenerator.dynamicContextClass == null ?
                                           TimingGenerator.dynamicContextClass =
                                               classForName("com.drabenix.xquery.dynamic.DynamicContext") :
                                                   TimingGenerator.dynamicContextClass);

    /**
     * All references added later go into this one pool, so the emitted instructions are valid only
     * in the class file that uses this pool.
     */
    TimingGenerator(final boolean isActive, final ConstantPool constantPool){
        assert(constantPool != null) : "TimingGenerator(): constantPool is null.";

        m_isActive = isActive;
        m_constantPool = constantPool;
    }

    public void initialize(final CompilerCache compilerCache){
        if(m_isActive){
            // One descriptor builder is reused for every signature below; the getClocks()
            // reference adds no parameters after the constructor's returns call, so this sequence
            // relies on returns leaving the builder empty for the next signature.
            MethodDescriptor methodDescriptor = new MethodDescriptor();

            // register TimingReport class
            m_timingReport = m_constantPool.addClass(TIMING_REPORT);
            
            // register TimingReport(int) method
            methodDescriptor.add('I');
            m_timingReportConstructor =
                m_constantPool.addMethodRef(m_timingReport,
                                            ByteCode.INIT,
                                            methodDescriptor.returns('V'));

            // register ClockTimer.getClocks() method
            m_getClocks =
                m_constantPool.addMethodRef(m_constantPool.addClass(CLOCK_TIMER), "getClocks",
                                            methodDescriptor.returns('J'));

            // register TimingReport.register(int, String, String) method
            methodDescriptor.add('I');
            methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
            methodDescriptor.add(AbstractPhysicalStep.CLASS_NAMES[AbstractPhysicalStep.JAVA_STRING]);
            m_register =
                m_constantPool.addMethodRef(m_timingReport, "register", methodDescriptor.returns('V'));

            // register TimingReport.reportGlobal(int, long, boolean) method
            methodDescriptor.add('I');
            methodDescriptor.add('J');
            methodDescriptor.add('Z');
            // The four report methods share the (int, long, boolean) void signature, so the
            // descriptor is built once and reused for all of them.
            CharArrayReference methodDescriptorString = methodDescriptor.returns('V');
            m_reportGlobal =
                m_constantPool.addMethodRef(m_timingReport, "reportGlobal", methodDescriptorString);

            // register TimingReport.reportPreamble(int, long, boolean) method
            m_reportPreamble =
                m_constantPool.addMethodRef(m_timingReport, "reportPreamble", methodDescriptorString);

            // register TimingReport.reportMain(int, long, boolean) method
            m_reportMain =
                m_constantPool.addMethodRef(m_timingReport, "reportMain", methodDescriptorString);

            // register TimingReport.reportCleanup(int, long, boolean) method
            m_reportCleanup =
                m_constantPool.addMethodRef(m_timingReport, "reportCleanup", methodDescriptorString);

            // register TimingReport.report(DynamicContext) method
            methodDescriptor.add(DYNAMIC_CONTEXT);
            m_report =
                m_constantPool.addMethodRef(m_timingReport, "report", methodDescriptor.returns('V'));

            // allocate a local variable for the TimingReport instance
            m_timingReportIndex = compilerCache.useFreeLocalIndex();
        }
    }

    /**
     * Emits the code that builds the report and stores it in the reserved local; size must cover
     * every step index later passed to register and reportLocal, since TimingReport sizes its
     * per-step arrays from it and asserts it is positive.
     */
    public final void initializeReport(final CompilerCache compilerCache,
                                 final ByteCodeOutputStream byteCodeOutputStream,
                                 final int size){
        if(m_isActive){
            // TimingReport tempTimingReport = new TimingReport(size)
            byteCodeOutputStream.write(-69);
            byteCodeOutputStream.appendShort(m_timingReport);

            // duplicate the reference on top of the operand stack
            byteCodeOutputStream.write(89);

            CodeGenerator.pushInteger(size, byteCodeOutputStream, m_constantPool);

            // The constructor call consumes one of the two references, so the duplicate made above
            // is what remains on the stack for the store into the local.
            byteCodeOutputStream.invokeSpecial(m_timingReportConstructor);

            // the reference on top of the operand stack is used to set the local variable
            CodeGenerator.aStore(byteCodeOutputStream, m_timingReportIndex);
        }
    }

    /**
     * Emits a call that records a step's display strings under index when the generated code runs;
     * the tag is the step's toString text taken at code-generation time and stored as a string
     * constant.
     */
    public final void register(final CompilerCache compilerCache,
                         final ByteCodeOutputStream byteCodeOutputStream,
                         final int index,
                         final PhysicalStep physicalStep){
        if(m_isActive){
            assert(physicalStep != null) : "TimingGenerator::register(): physicalStep is null.";

            // timingReport
            CodeGenerator.aLoad(byteCodeOutputStream, m_timingReportIndex);

            // index
            CodeGenerator.pushInteger(index, byteCodeOutputStream, m_constantPool);

            // physicalStepTag
            CodeGenerator.pushConstant(m_constantPool.addString(physicalStep.toString()),
                                       byteCodeOutputStream);

            // physicalStepDescriptor
            CharArrayReference physicalStepLexicalForm = physicalStep.getLexicalForm();
            // A step without a lexical form passes null, which TimingReport.report treats as
            // absent, so it writes no original element for that step.
            if(physicalStepLexicalForm != null){
                CodeGenerator.pushConstant(m_constantPool.addString(physicalStepLexicalForm),
                                           byteCodeOutputStream);
            }else{
                // aconst_null
                byteCodeOutputStream.write(1);
            }

            // timingReport.register(index, physicalStepTag, physicalStepDescriptor)
            byteCodeOutputStream.invokeVirtual(m_register);
        }
    }

    /**
     * Emits code that reads the clock when execution reaches this point and passes the reading to
     * reportGlobal; the operand order of receiver, int, long and boolean must match the descriptor
     * registered in initialize. Emitting once with isStart true and once with false around a
     * region yields that region's duration in TimingReport.
     */
    public final void reportGlobal(final CompilerCache compilerCache,
                             final ByteCodeOutputStream byteCodeOutputStream,
                             final int timeIndex,
                             final boolean isStart){
        if(m_isActive){
            // timingReport
            CodeGenerator.aLoad(byteCodeOutputStream, m_timingReportIndex);

            // timeIndex
            CodeGenerator.pushInteger(timeIndex, byteCodeOutputStream, m_constantPool);

            // clocks = ClockTimer.getClocks()
            byteCodeOutputStream.invokeStatic(m_getClocks);

            // isStart
            byteCodeOutputStream.write(isStart ? 4 : 3);

            // timingReport.reportGlobal(timeIndex, clocks, isStart)
            byteCodeOutputStream.invokeVirtual(m_reportGlobal);
        }
    }

    /**
     * Same emission as reportGlobal but per step: index selects the step's row in TimingReport,
     * and timeIndex only chooses which method is called.
     */
    public final void reportLocal(final CompilerCache compilerCache,
                            final ByteCodeOutputStream byteCodeOutputStream,
                            final int index,
                            final int timeIndex,
                            final boolean isStart){
        if(m_isActive){
            // calculate reportMethod
            short reportMethod;
            // PREAMBLE_TIME and CLEANUP_TIME get their own methods; MAIN_TIME, TOTAL_TIME and any
            // other value fall to reportMain, so timeIndex 0 also counts an iteration on start.
            switch(timeIndex){
                case PREAMBLE_TIME:
                    reportMethod = m_reportPreamble;
                    break;
                case CLEANUP_TIME:
                    reportMethod = m_reportCleanup;
                    break;
                default:
                    reportMethod = m_reportMain;
                    break;
            }

            // timingReport
            CodeGenerator.aLoad(byteCodeOutputStream, m_timingReportIndex);

            // index
            CodeGenerator.pushInteger(index, byteCodeOutputStream, m_constantPool);

            // time = ClockTimer.getClocks()
            byteCodeOutputStream.invokeStatic(m_getClocks);

            // isStart
            byteCodeOutputStream.write(isStart ? 4 : 3);

            // timingReport.reportPreamble/reportMain/reportCleanup(index, time, isStart)
            byteCodeOutputStream.invokeVirtual(reportMethod);
        }
    }

    /**
     * Emits the call that makes TimingReport write its results; it belongs after the last
     * reportGlobal and reportLocal emission so the report sees finished times.
     */
    public final void issueReport(final CompilerCache compilerCache,
                            final ByteCodeOutputStream byteCodeOutputStream){
        if(m_isActive){
            // timingReport.report(dynamicContext)
            CodeGenerator.aLoad(byteCodeOutputStream, m_timingReportIndex);
            // Loads local slot 1 as the DynamicContext argument, so this code requires the
            // generated method to keep its DynamicContext in slot 1.
            CodeGenerator.aLoad(byteCodeOutputStream, (short) 1);
            byteCodeOutputStream.invokeVirtual(m_report);
        }
    }

    /**
     * Per-class cache of resolved Class objects for the lazy lookups above; null means the class
     * has not been looked up yet.
     */
    static Class timingGeneratorClass, clockTimerClass, timingReportClass, dynamicContextClass;

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the helper can be
     * called from static field initializers, which cannot throw checked exceptions.
     */
    static Class classForName(final String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException cnfException){
            throw new NoClassDefFoundError(cnfException.getMessage());
        }
    }
}
