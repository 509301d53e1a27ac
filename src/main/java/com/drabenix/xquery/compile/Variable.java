package com.drabenix.xquery.compile;

import com.drabenix.util.xml.QName;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * Representation of a variable and it's binding to a particular expression/sequence.
 */

public interface Variable
{

  /**
   * True when the variable is external.
   */
  public boolean isExternal();

  /**
   * Binds the variable as a for variable.
   */
  public void forBind(Sequence boundSequence);

  /**
   * Binds the variable as a let variable.
   */
  public void letBind(Sequence boundSequence);

  public Sequence getBoundSequence();

  /**
   * The provider is set once, on first translation, and reused by every later reference, so all
   * references read the same stored result.
   */
  public void setProvider(Provider provider);

  public Provider getProvider();

  public QName getName();

  public boolean isExactlyOne();

  /**
   * Check to see if the variable can be inlined (ie - will the bound sequence ever be bound
   * to more than one reference within the given scope) True means that it can be inlined,
   * false means that it cannot be.
   */
  public boolean isInlineable();

  /**
   * Makes a copy of the Variable maintaining referenced pointer.
   * @return A Variable that is a copy.
   */
  public Variable copyVariable();

  /**
   * Increase reference count.
   */
  public void reference();

  /**
   * Decrease reference count.
   */
  public void dereference();

  /**
   * Returns current reference count to this variable.
   * @return Current reference count to this variable.
   */
  public int getReferenceCount();

  /**
   * Tell the variable something about the expression that is bound to it.
   * @param property The property to add to the bound expression.
   */
  public void tell(int property);

  /**
   * Variables that are bound at certain scopes will refer to 
   * temporary Variables at the time of the scopes creation. 
   * This is the major operation of those scopes.
   * @return The Variable that is designated for current scope.
   */  
  public Variable getForCurrentScope();

  /**
   * Called before a restriction is composed over a reference to this variable.
   */
  public void connectRestriction(ExecutionPlan executionPlan);}
