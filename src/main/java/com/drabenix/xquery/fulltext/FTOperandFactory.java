/*
 * Turns a full-text match expression into a compact postfix string of chars and back into a tree
 * of FTOperand objects. The encode methods append one record each, with operands written before
 * the operator that combines them; create scans the string once, pushing operands onto a stack and
 * letting each operator pop its inputs and push the combined node. Collator records build
 * FTComparator objects into a list, and later word, phrase and dynamic records refer to them by
 * their position in that list. CLASS and CREATE describe create reflectively for generated code.
 */
package com.drabenix.xquery.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Stack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.fulltext.collation.DynamicCollator;
import com.drabenix.xquery.fulltext.language.FTLanguages;
import com.drabenix.xquery.fulltext.operand.FTAnd;
import com.drabenix.xquery.fulltext.operand.FTContent;
import com.drabenix.xquery.fulltext.operand.FTDistance;
import com.drabenix.xquery.fulltext.operand.FTDynamicAll;
import com.drabenix.xquery.fulltext.operand.FTDynamicAllWords;
import com.drabenix.xquery.fulltext.operand.FTDynamicAny;
import com.drabenix.xquery.fulltext.operand.FTDynamicAnyWord;
import com.drabenix.xquery.fulltext.operand.FTDynamicPhrase;
import com.drabenix.xquery.fulltext.operand.FTMatchPhraseStatic;
import com.drabenix.xquery.fulltext.operand.FTMatchWord;
import com.drabenix.xquery.fulltext.operand.FTMildNot;
import com.drabenix.xquery.fulltext.operand.FTNot;
import com.drabenix.xquery.fulltext.operand.FTOperand;
import com.drabenix.xquery.fulltext.operand.FTOr;
import com.drabenix.xquery.fulltext.operand.FTOrdered;
import com.drabenix.xquery.fulltext.operand.FTScope;
import com.drabenix.xquery.fulltext.operand.FTTimes;
import com.drabenix.xquery.fulltext.operand.FTWindow;

import java.util.ArrayList;
import java.util.List;

public final class FTOperandFactory {
    
    private FTOperandFactory() {
    }

    /**
     * Opcode chars must differ from one another, but payload chars may take any value, including
     * an opcode's, because each reader skips its payload by count rather than by scanning for the
     * next opcode.
     */
    private static final char OPERAND_MATCH_WORD='w';
    private static final char OPERAND_MATCH_PHRASE='W';
    private static final char OPERATOR_AND='&';
    private static final char OPERATOR_OR='|';
    private static final char OPERATOR_UNARY_NOT='!';
    private static final char OPERATOR_MILD_NOT='~';
    private static final char OPERATOR_FT_ORDERED='o';
    private static final char OPERATOR_FT_SCOPE_SAME_SENTENCE='s';
    private static final char OPERATOR_FT_SCOPE_DIFFERENT_SENTENCE='S';
    private static final char OPERATOR_FT_SCOPE_SAME_PARAGRAPH='p';
    private static final char OPERATOR_FT_SCOPE_DIFFERENT_PARAGRAPH='P';
    private static final char OPERATOR_FT_DISTANCE='d';
    private static final char OPERATOR_FT_WINDOW='D';
    private static final char OPERATOR_FT_TIMES='t';
    private static final char OPERATOR_FT_CONTENT_AT_START='1';
    private static final char OPERATOR_FT_CONTENT_AT_END='5';
    private static final char OPERATOR_FT_ENTIRE_CONTENT='0';
    private static final char COLLATOR='c';
    private static final char OPERAND_DYNAMIC_FT_WORDS='*';
    // Marks the absence of a comparator index.
    private static final char NULL_STRING_LENGTH='\uffff';
    
    // Rebuilds the operand tree from the postfix encoding written by the encode methods.
    public static final FTOperand create(QueryRuntime environment,CharSequence encodedExp) throws TLException {
        assert (encodedExp!=null):"FTOperandFactory::create(): string is null.";
        Stack stack=new Stack();
        final int length=encodedExp.length();
        // Word and phrase records advance this counter before use, so the first such operand gets
        // position 0.
        int wordPosition=-1;
        // Created only when the first collator record appears; a comparator's index is its order
        // of appearance, so a record that names an index needs that collator record earlier in the
        // string.
        List comparators=null;
        int i=0;
        while (i<length) {
            switch (encodedExp.charAt(i)) {
                case OPERATOR_AND:
                    i++;
                    // The operand count is a single char, so at most 65535 operands fit; i is left
                    // on the count char and the shared increment below moves past it.
                    final int countAnd=encodedExp.charAt(i);
                    FTAnd ftAnd=new FTAnd(countAnd);
                    // Pops come off in reverse order, so filling from the top index restores
                    // encoding order: with A, B, C pushed, C goes to 2, B to 1 and A to 0.
                    for (int j=0;j<countAnd;j++)
                        ftAnd.add(countAnd-j-1,(FTOperand)stack.pop());
                    stack.push(ftAnd);
                    break;
                case OPERATOR_OR:
                    i++;
                    final int countOr=encodedExp.charAt(i);
                    FTOr ftOr=new FTOr(countOr);
                    for (int j=0;j<countOr;j++)
                        ftOr.add(countOr-j-1,(FTOperand)stack.pop());
                    stack.push(ftOr);
                    break;
                case OPERATOR_UNARY_NOT:
                    stack.push(new FTNot((FTOperand)stack.pop()));
                    break;
                case OPERATOR_MILD_NOT:
                    // The unwanted operand was encoded last, so it is on top of the stack and must
                    // be popped first.
                    FTOperand unwanted=(FTOperand)stack.pop();
                    FTOperand wanted=(FTOperand)stack.pop();
                    stack.push(new FTMildNot(wanted,unwanted));
                    break;
                case OPERATOR_FT_ORDERED:
                    stack.push(new FTOrdered((FTOperand)stack.pop()));
                    break;
                case OPERATOR_FT_TIMES:
                    // The bound readers return the index of their last payload char, relying on
                    // the shared increment at the bottom of the loop to step past it.
                    i=matchFTTimes(stack,encodedExp,i);
                    break;
                case OPERATOR_FT_CONTENT_AT_START:
                    stack.push(new FTContent((FTOperand)stack.pop(),FTContent.START));
                    break;
                case OPERATOR_FT_CONTENT_AT_END:
                    stack.push(new FTContent((FTOperand)stack.pop(),FTContent.END));
                    break;
                case OPERATOR_FT_ENTIRE_CONTENT:
                    stack.push(new FTContent((FTOperand)stack.pop(),FTContent.ENTIRE_CONTENT));
                    break;
                case OPERATOR_FT_SCOPE_SAME_SENTENCE:
                    stack.push(new FTScope((FTOperand)stack.pop(),FTScope.SAME_SENTENCE));
                    break;
                case OPERATOR_FT_SCOPE_DIFFERENT_SENTENCE:
                    stack.push(new FTScope((FTOperand)stack.pop(),FTScope.DIFFERENT_SENTENCE));
                    break;
                case OPERATOR_FT_SCOPE_SAME_PARAGRAPH:
                    stack.push(new FTScope((FTOperand)stack.pop(),FTScope.SAME_PARAGRAPH));
                    break;
                case OPERATOR_FT_SCOPE_DIFFERENT_PARAGRAPH:
                    stack.push(new FTScope((FTOperand)stack.pop(),FTScope.DIFFERENT_PARAGRAPH));
                    break;
                case OPERATOR_FT_DISTANCE:
                    i=matchFTDistance(stack,encodedExp,i);
                    break;
                case OPERATOR_FT_WINDOW:
                    i=matchFTWindow(stack,encodedExp,i);
                    break;
                case COLLATOR:
                    if (comparators==null)
                        comparators=new ArrayList();
                    // Like the bound readers, this returns the index of its last char.
                    i=matchCollator(environment,comparators,encodedExp,i);
                    break;
                // The operand readers return the index just past the operand.
                case OPERAND_MATCH_WORD:
                    wordPosition++;
                    i=matchWordOperand(stack,wordPosition,comparators,encodedExp,i);
                    // The operand readers already return the index past their record, so continue
                    // skips the shared increment that would otherwise drop the next opcode.
                    continue;
                case OPERAND_MATCH_PHRASE:
                    wordPosition++;
                    i=matchPhraseOperand(stack,wordPosition,comparators,encodedExp,i);
                    continue;
                case OPERAND_DYNAMIC_FT_WORDS:
                    // The dynamic operand receives the counter's current value, and the counter
                    // advances afterwards.
                    i=matchDynamicOperand(environment,wordPosition,stack,encodedExp,i,comparators);
                    wordPosition++;
                    continue;
            }
            // A char that matches no case is skipped here as well.
            i++;
        }
        // A well-formed string leaves exactly the root operand on the stack.
        assert (stack.getSize()==1):"FTOperandFactory::create(): stack should have one operand.";
        return (FTOperand)stack.pop();
    }
    
    public static final void encodeWordMatch(UnsyncStringBuffer buffer,CharArrayReference word,int comparator) {
        buffer.append(OPERAND_MATCH_WORD);
        buffer.append((char)comparator);
        buffer.append((char)word.length());
        buffer.append(word);
    }

    /**
     * Layout is opcode, comparator index, word count, then a length char followed by the chars of
     * each word; the reader depends on every length being exact to find the next word.
     */
    public static final void encodePhraseMatch(UnsyncStringBuffer buffer,CharArrayReference[] words,int comparator) {
        buffer.append(OPERAND_MATCH_PHRASE);
        buffer.append((char)comparator);
        buffer.append((char)words.length);
        for (int i=0;i<words.length;i++) {
            buffer.append((char)words[i].length());
            buffer.append(words[i]);
        }
    }
    
    /**
     * Must be appended after all operandCount operands have been encoded, since the reader pops
     * exactly that many.
     */
    public static final void encodeFTAnd(UnsyncStringBuffer buffer,int operandCount) {
        buffer.append(OPERATOR_AND);
        buffer.append((char)operandCount);
    }
    
    /**
     * Mode must be 0 to 4 to select a dynamic operand type in matchDynamicOperand; for any other
     * value no operand is pushed and the stack count no longer matches.
     */
    public static final void encodeDynamicOperand(UnsyncStringBuffer buffer,int operand,int mode,int comparator) {
        buffer.append(OPERAND_DYNAMIC_FT_WORDS);
        buffer.append((char)operand);
        buffer.append((char)mode);
        buffer.append((char)comparator);
    }
    
    public static final void encodeFTOr(UnsyncStringBuffer buffer,int operandCount) {
        buffer.append(OPERATOR_OR);
        buffer.append((char)operandCount);
    }
    
    /**
     * Unary operators are written right after the single operand they wrap.
     */
    public static final void encodeFTUnaryNot(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_UNARY_NOT);
    }

    /**
     * Encode the wanted operand, then the unwanted one, then this opcode.
     */
    public static final void encodeFTMildNot(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_MILD_NOT);
    }

    public static final void encodeFTOrdered(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_ORDERED);
    }

    public static final void encodeFTContentAtStart(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_CONTENT_AT_START);
    }

    public static final void encodeFTContentAtEnd(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_CONTENT_AT_END);
    }

    public static final void encodeFTContentEntireContent(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_ENTIRE_CONTENT);
    }

    public static final void encodeFTScopeSameSentence(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_SCOPE_SAME_SENTENCE);
    }

    public static final void encodeFTScopeDifferentSentence(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_SCOPE_DIFFERENT_SENTENCE);
    }

    public static final void encodeFTScopeSameParagraph(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_SCOPE_SAME_PARAGRAPH);
    }

    public static final void encodeFTScopeDifferentParagraph(UnsyncStringBuffer buffer) {
        buffer.append(OPERATOR_FT_SCOPE_DIFFERENT_PARAGRAPH);
    }

    /**
     * Each bound is split into a high and a low 16-bit char: 70000 becomes 1 and 4464, which the
     * reader rejoins as 1<<16|4464. A bound of -1 becomes 0xFFFF, 0xFFFF and is rejoined as -1,
     * which matchFTTimes takes as no bounds.
     */
    public static final void encodeFTTimes(UnsyncStringBuffer buffer,int minimum,int maximum) {
        buffer.append(OPERATOR_FT_TIMES);
        buffer.append((char)(minimum>>>Character.SIZE));
        buffer.append((char)(minimum&((1<<Character.SIZE)-1)));
        buffer.append((char)(maximum>>>Character.SIZE));
        buffer.append((char)(maximum&((1<<Character.SIZE)-1)));
    }

    /**
     * The unit fits in one char; the bounds are split as in encodeFTTimes.
     */
    public static final void encodeFTDistance(UnsyncStringBuffer buffer,int unit,int minimum,int maximum) {
        buffer.append(OPERATOR_FT_DISTANCE);
        buffer.append((char)unit);
        buffer.append((char)(minimum>>>Character.SIZE));
        buffer.append((char)(minimum&((1<<Character.SIZE)-1)));
        buffer.append((char)(maximum>>>Character.SIZE));
        buffer.append((char)(maximum&((1<<Character.SIZE)-1)));
    }

    public static final void encodeFTWindow(UnsyncStringBuffer buffer,int unit,int minimum,int maximum) {
        buffer.append(OPERATOR_FT_WINDOW);
        buffer.append((char)unit);
        buffer.append((char)(minimum>>>Character.SIZE));
        buffer.append((char)(minimum&((1<<Character.SIZE)-1)));
        buffer.append((char)(maximum>>>Character.SIZE));
        buffer.append((char)(maximum&((1<<Character.SIZE)-1)));
    }

    /**
     * A negative collator code survives the char cast because the reader casts back to short: -1
     * is written as 0xFFFF, read back as -1 and becomes dynamic collator index 0.
     */
    public static final void encodeComparator(UnsyncStringBuffer buffer,int caseSensitivity,int diacriticsOption,boolean stemming,boolean wildcards,int collator) {
        buffer.append(COLLATOR);
        buffer.append((char)caseSensitivity);
        buffer.append((char)diacriticsOption);
        // Stemming is bit 1 of this char and wildcards bit 2.
        buffer.append((char)((stemming?1:0)|(wildcards?2:0)));
        buffer.append((char)collator);
    }
    
    /**
     * Reads the comparator index and length, then the word chars, and returns the index just past
     * the word.
     */
    private static final int matchWordOperand(Stack stack,int wordPosition,List comparators,CharSequence encodedExp,int i) { 
        assert (encodedExp.charAt(i)==OPERAND_MATCH_WORD):"FTOperandFactory::matchWordOperand(): match type inconsistent.";
        i++;
        final int comparator=encodedExp.charAt(i);
        i++;
        final int length=encodedExp.charAt(i);
        // Any index other than 0xFFFF is looked up in the list built from earlier collator
        // records; the default comparator needs no record.
        FTComparator ftComparator=(comparator!=(int)NULL_STRING_LENGTH?(FTComparator)comparators.get(comparator):FTComparator.DEFAULT);
        i++;
        stack.push(new FTMatchWord(wordPosition,encodedExp.subSequence(i,i+length).toString(),ftComparator));
        i+=length;
        return i;
    }

    
    private static final int matchPhraseOperand(Stack stack,int wordPosition,List comparators,CharSequence encodedExp,int i) {
        assert (encodedExp.charAt(i)==OPERAND_MATCH_PHRASE):"FTOperandFactory::matchPhraseOperand(): match type inconsistent.";
        i++;
        final int comparator=encodedExp.charAt(i);
        i++;
        final int countWords=encodedExp.charAt(i);
        FTComparator ftComparator=(comparator!=(int)NULL_STRING_LENGTH?(FTComparator)comparators.get(comparator):FTComparator.DEFAULT);
        // The phrase is pushed before its words are read; the words are added to the same object
        // afterwards.
        FTMatchPhraseStatic ftPhrase=new FTMatchPhraseStatic(wordPosition,countWords,ftComparator);
        stack.push(ftPhrase);
        for (int j=0;j<countWords;j++) {
            i++;
            final int length=encodedExp.charAt(i);
            // i sits on the length char, so the word spans i+1 through i+length; adding length
            // leaves i on the word's last char, and the next pass steps onto the following length
            // char.
            ftPhrase.add(encodedExp.subSequence(i+1,i+length+1).toString());
            i+=length;
        }
        // Steps past the last word, or past the count char when the phrase has no words.
        i++;
        return i;
    }
        
    /**
     * Replaces the top operand with a distance node, then reads the unit and the split bounds;
     * returns the index of the last bound char.
     */
    private static final int matchFTDistance(Stack stack,CharSequence string,int i) {
        assert (string.charAt(i)==OPERATOR_FT_DISTANCE):"FTOperandFactory::matchFTDistance(): match type inconsistent.";
        i++;
        int unit=string.charAt(i);
        FTDistance ftDistance=new FTDistance((FTOperand)stack.pop(),unit);
        stack.push(ftDistance);
        i++;
        // The shift uses the full 16 bits, so a high char of 0x8000 or more gives a negative int,
        // as the encoder's split of a negative bound expects.
        int minimum=string.charAt(i)<<(Character.SIZE);
        i++;
        minimum|=string.charAt(i);
        i++;
        int maximum=string.charAt(i)<<(Character.SIZE);
        i++;
        maximum|=string.charAt(i);
        ftDistance.setBounds(minimum,maximum);
        return i;
    }
        
    private static final int matchFTWindow(Stack stack,CharSequence string,int i) {
        assert (string.charAt(i)==OPERATOR_FT_WINDOW):"FTOperandFactory::matchFTWindow(): match type inconsistent.";
        i++;
        int unit=string.charAt(i);
        FTWindow ftWindow=new FTWindow((FTOperand)stack.pop(),unit);
        stack.push(ftWindow);
        i++;
        int minimum=string.charAt(i)<<(Character.SIZE);
        i++;
        minimum|=string.charAt(i);
        i++;
        int maximum=string.charAt(i)<<(Character.SIZE);
        i++;
        maximum|=string.charAt(i);
        ftWindow.setBounds(minimum,maximum);
        return i;
    }
        
    /**
     * Unlike distance and window, times has no unit char: the four bound chars follow the opcode
     * directly.
     */
    private static final int matchFTTimes(Stack stack,CharSequence string,int i) {
        assert (string.charAt(i)==OPERATOR_FT_TIMES):"FTOperandFactory::matchFTTimes(): match type inconsistent.";
        FTTimes ftTimes=new FTTimes((FTOperand)stack.pop());
        stack.push(ftTimes);
        i++;
        int minimum=string.charAt(i)<<(Character.SIZE);
        i++;
        minimum|=string.charAt(i);
        i++;
        int maximum=string.charAt(i)<<(Character.SIZE);
        i++;
        maximum|=string.charAt(i);
        // A negative bound, such as the -1 round trip described at encodeFTTimes, leaves the node
        // without bounds.
        if (minimum>=0&&maximum>=0)
            ftTimes.setBounds(minimum,maximum);
        return i;
    }
        
        
    /**
     * Builds one comparator from the case, diacritics, flag and collator chars and appends it to
     * the list; TLException can come only from obtaining the collator. Returns the index of the
     * last char it read.
     */
    private static final int matchCollator(QueryRuntime environment,List comparators,CharSequence string,int i) throws TLException {
        assert (comparators!=null):"FTOperandFactory::matchCollator(): comparators is null.";
        assert (string.charAt(i)==COLLATOR):"FTOperandFactory::matchCollator(): match type inconsistent.";
        i++;
        final int caseSensitivity=string.charAt(i);
        i++;
        final int diacriticsOption=string.charAt(i);
        i++;
        final boolean stemming=(string.charAt(i)&1)!=0;
        final boolean wildcards=(string.charAt(i)&2)!=0;
        i++;
        // The short cast restores the sign that the encoder's char cast kept as two's complement.
        final int collatorCode=(short)string.charAt(i);
        FTCollator collator;
        // Zero or positive codes name a language collator; a negative code c selects dynamic
        // collator -c-1, so -1 gives 0 and -2 gives 1.
        if (collatorCode>=0) 
            collator=FTLanguages.getCollator(collatorCode);
        else
            collator=new DynamicCollator(environment,-collatorCode-1);
        FTComparator comparator;
        // The two option chars are combined with a bitwise OR and the result picks the comparator
        // class; any combination not listed gets the case-insensitive, diacritics-insensitive
        // comparator.
        switch (caseSensitivity|diacriticsOption) {
            case 17:
                // The current list size is the index this comparator will hold once it is added
                // below, so the comparator carries the same index that records use to find it.
                comparator=new FTComparator.CaseInsensitiveFTComparatorWithDiacritics(comparators.size(),collator);
                break;
            case 18:
                comparator=new FTComparator.CaseSensitiveFTComparatorWithDiacritics(comparators.size(),collator);
                break;
            case 20:
                comparator=new FTComparator.LowerCaseFTComparatorWithDiacritics(comparators.size(),collator);
                break;
            case 24:
                comparator=new FTComparator.UpperCaseFTComparatorWithDiacritics(comparators.size(),collator);
                break;
            case 33:
                comparator=new FTComparator.CaseInsensitiveFTComparatorWithoutDiacritics(comparators.size(),collator);
                break;
            case 34:
                comparator=new FTComparator.CaseSensitiveFTComparatorWithoutDiacritics(comparators.size(),collator);
                break;
            case 36:
                comparator=new FTComparator.LowerCaseFTComparatorWithoutDiacritics(comparators.size(),collator);
                break;
            case 40:
                comparator=new FTComparator.UpperCaseFTComparatorWithoutDiacritics(comparators.size(),collator);
                break;
            case 65:
                comparator=new FTComparator.CaseInsensitiveFTComparatorDiacriticsSensitive(comparators.size(),collator);
                break;
            case 66:
                comparator=new FTComparator.CaseSensitiveFTComparatorDiacriticsSensitive(comparators.size(),collator);
                break;
            case 68:
                comparator=new FTComparator.LowerCaseFTComparatorDiacriticsSensitive(comparators.size(),collator);
                break;
            case 72:
                comparator=new FTComparator.UpperCaseFTComparatorDiacriticsSensitive(comparators.size(),collator);
                break;
            case 130:
                comparator=new FTComparator.CaseSensitiveFTComparatorDiacriticsInsensitive(comparators.size(),collator);
                break;
            case 132:
                comparator=new FTComparator.LowerCaseFTComparatorDiacriticsInsensitive(comparators.size(),collator);
                break;
            case 136:
                comparator=new FTComparator.UpperCaseFTComparatorDiacriticsInsensitive(comparators.size(),collator);
                break;
            default:
                comparator=new FTComparator.CaseInsensitiveFTComparatorDiacriticsInsensitive(comparators.size(),collator);
                break;
        }
        // The stemming and wildcard flags come from bits 1 and 2 of the same char and are set
        // independently.
        if (stemming) 
            comparator.useStemming();
        if (wildcards)
            comparator.useWildcards();
        // Adding at the end keeps list position equal to order of appearance, which all comparator
        // indices rely on.
        comparators.add(comparator);
        return i;
    }
    
    /**
     * Reads the operand index, mode and comparator index, pushes the dynamic operand chosen by
     * mode, and returns the index just past its four chars.
     */
    private static final int matchDynamicOperand(QueryRuntime environment,int wordPosition,Stack stack,CharSequence string,int i,List comparators) {
        assert (string.charAt(i)==OPERAND_DYNAMIC_FT_WORDS):"FTOperandFactory::matchDynamicOperands(): match type inconsistent.";
        i++;
        int operandIndex=string.charAt(i);
        i++;
        int mode=string.charAt(i);
        i++;
        int comparatorIndex=string.charAt(i);
        FTComparator comparator;
        // As for word records, 0xFFFF selects the default comparator and any other value must name
        // an earlier collator record.
        if (comparatorIndex!=(int)NULL_STRING_LENGTH) 
            comparator=(FTComparator)comparators.get(comparatorIndex);
        else
            comparator=FTComparator.DEFAULT;
        switch (mode) {
            case 0:
                stack.push(new FTDynamicAny(wordPosition,environment,operandIndex,comparator));
                break;
            case 1:
                stack.push(new FTDynamicAll(wordPosition,environment,operandIndex,comparator));
                break;
            case 2:
                stack.push(new FTDynamicPhrase(wordPosition,environment,operandIndex,comparator));
                break;
            case 3:
                stack.push(new FTDynamicAnyWord(wordPosition,environment,operandIndex,comparator));
                break;
            case 4:
                stack.push(new FTDynamicAllWords(wordPosition,environment,operandIndex,comparator));
                break;
        }
        i++;
        return i;
    }
                
    /**
     * CLASS and CREATE give code generation a handle on this class and on create(QueryRuntime,
     * CharSequence) returning FTOperand; each Class is looked up once and cached in the static
     * fields below.
     */
    public static final ClassInfo CLASS=new ClassInfo((FTOperandFactory.ftOperandFactoryClass==null?(FTOperandFactory.ftOperandFactoryClass=classForName("com.drabenix.xquery.fulltext.FTOperandFactory")):FTOperandFactory.ftOperandFactoryClass));
    public static final MethodInfo CREATE=new MethodInfo((FTOperandFactory.ftOperandFactoryClass==null?(FTOperandFactory.ftOperandFactoryClass=classForName("com.drabenix.xquery.fulltext.FTOperandFactory")):FTOperandFactory.ftOperandFactoryClass),"create",new Class[]{(FTOperandFactory.queryRuntimeClass==null?(FTOperandFactory.queryRuntimeClass=classForName("com.drabenix.xquery.QueryRuntime")):FTOperandFactory.queryRuntimeClass),(FTOperandFactory.charSequenceClass==null?(FTOperandFactory.charSequenceClass=classForName("java.lang.CharSequence")):FTOperandFactory.charSequenceClass)},(FTOperandFactory.ftOperandClass==null?(FTOperandFactory.ftOperandClass=classForName("com.drabenix.xquery.fulltext.operand.FTOperand")):FTOperandFactory.ftOperandClass));

    /**
     * These fields have no initializers, so the values cached while CLASS and CREATE are
     * initialized above are not reset to null afterwards.
     */
    static Class ftOperandFactoryClass;
    static Class queryRuntimeClass;
    static Class charSequenceClass;
    static Class ftOperandClass;
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the lookup can be used
     * inside the static field initializers.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
