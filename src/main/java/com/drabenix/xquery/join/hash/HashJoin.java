/*
 * Declares the operations of a hash join structure, along with ClassInfo and MethodInfo
 * descriptors for the interface itself and for ten of its methods. Each descriptor gives the
 * declaring class, the method name, the parameter types and the return type. Every descriptor gets
 * its Class objects through the shared static fields of HashJoinClasses. Each class is loaded by
 * name on first use and the cached Class is reused afterwards, so a class that cannot be found
 * surfaces as NoClassDefFoundError while this interface initializes. getIdentity, isShared and the
 * three-argument match have no descriptor.
 */
package com.drabenix.xquery.join.hash;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.framework.shared.IndexStructure;
import com.drabenix.xquery.io.InputSequence;

public interface HashJoin extends IndexStructure {
   /**
    * Each `field == null ? (field = load) : field` expression resolves the class once and stores
    * it in HashJoinClasses, so later descriptors in this interface reuse the same Class object.
    */
   static final ClassInfo CLASS = new ClassInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass);
   /**
    * The parameter types are listed in declaration order and must stay in step with initialize
    * below: boolean, three Strings, then QueryRuntime, returning void. Changing that signature
    * without updating this array leaves the descriptor naming a method that does not exist.
    */
   static final MethodInfo INITIALIZE = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "initialize", new Class[]{Boolean.TYPE, HashJoinClasses.stringClass == null ? (HashJoinClasses.stringClass = HashJoinClasses.classForName("java.lang.String")) : HashJoinClasses.stringClass, HashJoinClasses.stringClass == null ? (HashJoinClasses.stringClass = HashJoinClasses.classForName("java.lang.String")) : HashJoinClasses.stringClass, HashJoinClasses.stringClass == null ? (HashJoinClasses.stringClass = HashJoinClasses.classForName("java.lang.String")) : HashJoinClasses.stringClass, HashJoinClasses.queryRuntimeClass == null ? (HashJoinClasses.queryRuntimeClass = HashJoinClasses.classForName("com.drabenix.xquery.QueryRuntime")) : HashJoinClasses.queryRuntimeClass}, Void.TYPE);
   /**
    * Describes openCursor(boolean, String, InputSequence) returning HashCursor, the same cursor
    * type that the match and mark descriptors take as a parameter.
    */
   static final MethodInfo OPEN_CURSOR = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "openCursor", new Class[]{Boolean.TYPE, HashJoinClasses.stringClass == null ? (HashJoinClasses.stringClass = HashJoinClasses.classForName("java.lang.String")) : HashJoinClasses.stringClass, HashJoinClasses.inputSequenceClass == null ? (HashJoinClasses.inputSequenceClass = HashJoinClasses.classForName("com.drabenix.xquery.io.InputSequence")) : HashJoinClasses.inputSequenceClass}, HashJoinClasses.hashCursorClass == null ? (HashJoinClasses.hashCursorClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashCursor")) : HashJoinClasses.hashCursorClass);
   static final MethodInfo MAP = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "map", new Class[]{HashJoinClasses.inputSequenceClass == null ? (HashJoinClasses.inputSequenceClass = HashJoinClasses.classForName("com.drabenix.xquery.io.InputSequence")) : HashJoinClasses.inputSequenceClass, HashJoinClasses.typedValueClass == null ? (HashJoinClasses.typedValueClass = HashJoinClasses.classForName("com.drabenix.xml.types.TypedValue")) : HashJoinClasses.typedValueClass}, Void.TYPE);
   /**
    * Names the two-argument match(HashCursor, TypedValue) returning int.
    */
   static final MethodInfo MATCH = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "match", new Class[]{HashJoinClasses.hashCursorClass == null ? (HashJoinClasses.hashCursorClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashCursor")) : HashJoinClasses.hashCursorClass, HashJoinClasses.typedValueClass == null ? (HashJoinClasses.typedValueClass = HashJoinClasses.classForName("com.drabenix.xml.types.TypedValue")) : HashJoinClasses.typedValueClass}, Integer.TYPE);
   /**
    * A single parameter type is passed directly rather than in an array, as PROFILE also does.
    * CLOSE, BEGIN_MAPPING, END_MAPPING and GET_ACTUAL pass only a return type, describing methods
    * without parameters.
    */
   static final MethodInfo MARK = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "mark", HashJoinClasses.hashCursorClass == null ? (HashJoinClasses.hashCursorClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashCursor")) : HashJoinClasses.hashCursorClass, Void.TYPE);
   static final MethodInfo CLOSE = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "close", Void.TYPE);
   /**
    * The return type is HashJoin itself, matching the declaration of profile, and of getActual
    * below, which both hand back a HashJoin.
    */
   static final MethodInfo PROFILE = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "profile", HashJoinClasses.queryRuntimeClass == null ? (HashJoinClasses.queryRuntimeClass = HashJoinClasses.classForName("com.drabenix.xquery.QueryRuntime")) : HashJoinClasses.queryRuntimeClass, HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass);
   static final MethodInfo BEGIN_MAPPING = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "beginMapping", Void.TYPE);
   static final MethodInfo END_MAPPING = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "endMapping", Void.TYPE);
   static final MethodInfo GET_ACTUAL = new MethodInfo(HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass, "getActual", HashJoinClasses.hashJoinClass == null ? (HashJoinClasses.hashJoinClass = HashJoinClasses.classForName("com.drabenix.xquery.join.hash.HashJoin")) : HashJoinClasses.hashJoinClass);

   void initialize(boolean isShared, String identity, String toBeHashed, String toBeMatched, QueryRuntime queryRuntime);

   HashCursor openCursor(boolean sameDoc, String doc, InputSequence inputSequence) throws TLException;

   void map(InputSequence inputSequence, TypedValue typedValue) throws TLException;

   int match(HashCursor hashCursor, TypedValue typedValue) throws TLException;

   void mark(HashCursor hashCursor) throws TLException;

   void close();

   HashJoin getActual();

   String getIdentity();

   HashJoin profile(QueryRuntime queryRuntime);

   void beginMapping();

   void endMapping();

   /**
    * This overload shares the name match with the two-argument form but has no MethodInfo
    * constant, so MATCH always resolves to the two-argument method.
    */
   int match(HashProperties hashProperties, HashCursor hashCursor, TypedValue typedValue) throws TLException;

   boolean isShared();
}
