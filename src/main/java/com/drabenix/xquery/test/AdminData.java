package com.drabenix.xquery.test;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Administrative;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.DynamicContext;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * A collection of factory methods for creating instances of 
 * OutputSequenceProviders that be registered in DynamicContext for the 
 * purpose of testing administration functions.
 */
public final class AdminData {
   // Disallow instantiation
   private AdminData() {}
   

   /**
    * <p>Factory for producing an <code>OutputSequenceProvider</code> that, 
    * when registered in the <code>DynamicContext</code>, will make the 
    * identified document appear to be a list of all administrative sessions
    * in the database.</p>
    *
    * @return the desired <code>OutputSequenceProvider</code>.
    */
   public static final OutputSequenceProvider getAdminSessions() {
      return new AdminSessionsProvider();
   }
   
   /**
    * <p>Factory for producing an <code>OutputSequenceProvider</code> that, 
    * when registered in the <code>DynamicContext</code>, will make the 
    * identified document appear to be a list of all administrative path
    * aliases in the database.</p>
    *
    * @return the desired <code>OutputSequenceProvider</code>.
    */
   public static final OutputSequenceProvider getAdminPathAliases() {
      return new AdminPathAliasesProvider();
   }
   
   /**
    * <p>Factory for producing an <code>OutputSequenceProvider</code> that, 
    * when registered in the <code>DynamicContext</code>, will make the 
    * identified document appear to be a list of all databases in the 
    * database.</p>
    *
    * @return the desired <code>OutputSequenceProvider</code>.
    */
   public static final OutputSequenceProvider getAdminDatabases() {
      return new AdminDatabaseProvider();
   }
   
   /**
    * <p>Factory for producing an <code>OutputSequenceProvider</code> that, 
    * when registered in the <code>DynamicContext</code>, will make the 
    * identified document appear to be a list of all users in the database.</p>
    *
    * @return the desired <code>OutputSequenceProvider</code>.
    */
   public static final OutputSequenceProvider getAdminUsers() {
      return new AdminUsersProvider();
   }
   
   /**
    * <p>Factory for producing an <code>OutputSequenceProvider</code> that, 
    * when registered in the <code>DynamicContext</code>, will make the 
    * identified document appear to be a list of all groups in the database.</p>
    *
    * @return the desired <code>OutputSequenceProvider</code>.
    */
   public static final OutputSequenceProvider getAdminGroups() {
      return new AdminGroupsProvider();
   }
   
   /**
    * <p>Factory for producing an <code>OutputSequenceProvider</code> that, 
    * when registered in the <code>DynamicContext</code>, will make the 
    * identified document appear to be a list of all current transactions in 
    * the database.</p>
    *
    * @return the desired <code>OutputSequenceProvider</code>.
    */
   public static final OutputSequenceProvider getAdminTransactions() {
      return new AdminTransactionsProvider();
   }


   /**
    * Each provider writes all its documents, one or several, in one provide call, so it is
    * aggregated; next() returns true on the first call and false ever after, with no reset.
    */
   protected abstract static class AbstractAdminProvider 
         implements OutputSequenceProvider {
      /**
       * Starts true so the first next() reports a document is available.
       */
      protected boolean m_next = true;

      public final boolean isAggregated() {return true;}
      public boolean next(QueryRuntime cx) throws TLException {
         final boolean next = m_next;
         m_next = false;
         return next;
      }
      /**
       * No URI is reported for these generated documents.
       */
      public final CharArrayReference getDocumentURI() throws TLException 
      {return null;}
      public void release() throws TLException {}
   }


   /**
    * Produces a stream of administrative session information.
    */
   private static final class AdminSessionsProvider 
         extends AbstractAdminProvider {
      /**
       * Depth arguments give nesting: 0 for the root, 1 for its children, 2 for grandchildren.
       * Attributes take the depth of the element's children.
       */
      public void provide(QueryRuntime cx, OutputSequence os) 
            throws TLException {
         assert os != null
               : "AdminSessionsProvider::provide(): outputSequence is null.";
         
         // Names are looked up in the shared name table on every call rather than cached, so each
         // call uses whatever table DynamicContext holds at that moment.
         QName sessionsQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("sessions"));
         QName sessionQName = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("session"));
         // Attribute names use a null namespace URI, which places them in no namespace, while
         // element names use the TIG namespace.
         QName idQName 
               = DynamicContext.getInstance().getNameTable().get(
               null, new CharString("id"));
         QName timestampQName = DynamicContext.getInstance().getNameTable().get(
               null, new CharString("timeStamp"));
                     
         os.storeDocument(Administrative.SESSIONS_URI);
         os.storeElement(Namespaces.TIG_PREFIX, sessionsQName, 0, null, false);
         os.storeElement(Namespaces.TIG_PREFIX, sessionQName, 1, null, false);
         // This "id" value is stored with the last flag false, unlike every other store here, and
         // a second "id" with "908213" follows on the same element.
         os.storeAttribute(null, idQName, new CharString("1238"), 
               2, null, null, false);
         os.storeAttribute(null, idQName, new CharString("908213"), 
               2, null, null, true);
         os.storeAttribute(null, timestampQName, new CharString("04:05:06"), 
               2, null, null, true);
         // Text at depth 2 is the content of the session element opened at depth 1.
         os.storeText(new CharString("administrator"), 2, true);
         // A second session element starts again at depth 1, so it is a sibling of the first
         // session under sessions.
         os.storeElement(Namespaces.TIG_PREFIX, sessionQName, 1, null, false);
         os.storeAttribute(null, idQName, new CharString("43242423"), 
               2, null, null, true);
         os.storeAttribute(null, timestampQName, new CharString("11:06:06"), 
               2, null, null, true);
         os.storeText(new CharString("anonymous"), 2, true);
      }
   }
   
   /**
    * Produces a stream of administrative path-alias information.
    */
   private static final class AdminPathAliasesProvider 
         extends AbstractAdminProvider {
      public void provide(QueryRuntime cx, OutputSequence os) 
            throws TLException {
         assert os != null
               : "AdminPathAliasesProvider::provide(): outputSequence is null.";
         
         QName pathAliasQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("path-alias"));
         QName pathQName = DynamicContext.getInstance().getNameTable().get(
               null, new CharString("path"));
         QName aliasQName 
               = DynamicContext.getInstance().getNameTable().get(
               null, new CharString("alias"));

         // Each path-alias element is the root of a document of its own, so a child step over
         // the listing takes the two roots; each carries path and alias attributes at depth 1.
         os.storeDocument(Administrative.PATH_ALIASES_URI);
         os.storeElement(Namespaces.TIG_PREFIX, pathAliasQName, 0, null, true);
         os.storeAttribute(null, pathQName, new CharString("c:/temp"), 
               1, null, null, true);
         os.storeAttribute(null, aliasQName, new CharString("tmp"), 
               1, null, null, true);

         os.storeDocument(Administrative.PATH_ALIASES_URI);
         os.storeElement(Namespaces.TIG_PREFIX, pathAliasQName, 0, null, true);
         os.storeAttribute(null, pathQName, new CharString("c:/backups"), 
               1, null, null, true);
         os.storeAttribute(null, aliasQName, new CharString("backup"), 
               1, null, null, true);
      }
   }
   
   /**
    * Produces a stream of TIG database information.
    */
   private static final class AdminDatabaseProvider 
         extends AbstractAdminProvider {
      public void provide(QueryRuntime cx, OutputSequence os) 
            throws TLException {
         assert os != null
               : "AdminDatabaseProvider::provide(): outputSequence is null.";
         
         QName databaseDescriptionQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("database-descriptor"));
         QName nameQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("name"));

         // Two database-descriptor documents, each root holding one name child with text at
         // depth 2.
         os.storeDocument(Administrative.DATABASES_URI);
         os.storeElement(Namespaces.TIG_PREFIX, databaseDescriptionQName, 
               0, null, false);
         os.storeElement(Namespaces.TIG_PREFIX, nameQName, 1, null, false);
         os.storeText(new CharString("admin"), 2, true);
         // This second descriptor is the root of a new document, not a child of the first.
         os.storeDocument(Administrative.DATABASES_URI);
         os.storeElement(Namespaces.TIG_PREFIX, databaseDescriptionQName, 
               0, null, false);
         os.storeElement(Namespaces.TIG_PREFIX, nameQName, 1, null, false);
         os.storeText(new CharString("newDatabase"), 2, true);
      }
   }
   
   /**
    * Produces a stream of TIG user information.
    */
   private static final class AdminUsersProvider 
         extends AbstractAdminProvider {
      public void provide(QueryRuntime cx, OutputSequence os) 
            throws TLException {
         assert os != null
               : "AdminUsersProvider::provide(): outputSequence is null.";
         
         QName userDescriptorQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("user-descriptor"));
         QName lockedQName 
               = DynamicContext.getInstance().getNameTable().get(
               null, new CharString("locked-by-administrator"));
         QName internalIdQName 
               = DynamicContext.getInstance().getNameTable().get(
               null, new CharString("internal-id"));
         QName loginQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("login"));
         QName descriptionNameQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("description"));
         QName passwordNameQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("password"));
         QName groupMembershipQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("group-membership"));
         QName groupQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("group"));
         QName localeQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("locale"));
         QName personalInfoQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("personal-information"));
         QName nameQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("name"));

         // One user-descriptor root. Its attributes are stored at depth 1 right after the element
         // and before any child element, since attributes belong to the most recently opened
         // element.
         os.storeDocument(Administrative.USERS_URI);
         os.storeElement(Namespaces.TIG_PREFIX, userDescriptorQName, 
               0, null, false);
         os.storeAttribute(null, lockedQName, new CharString("true"), 
               1, null, null, true);
         os.storeAttribute(null, internalIdQName, new CharString("2"), 
               1, null, null, true);
         os.storeElement(Namespaces.TIG_PREFIX, loginQName, 1, null, false);
         os.storeText(new CharString("sampleuser01"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, descriptionNameQName, 
               1, null, false);
         os.storeText(new CharString("This is an admin user"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, passwordNameQName, 
               1, null, false);
         os.storeText(new CharString("12345"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, groupMembershipQName, 
               1, null, false);
         // Two group elements at depth 2 are siblings inside group-membership, and their text sits
         // at depth 3.
         os.storeElement(Namespaces.TIG_PREFIX, groupQName, 2, null, false);
         os.storeText(new CharString("admin"), 3, true);
         os.storeElement(Namespaces.TIG_PREFIX, groupQName, 2, null, false);
         os.storeText(new CharString("default"), 3, true);
         os.storeElement(Namespaces.TIG_PREFIX, localeQName, 1, null, false);
         os.storeText(new CharString("en-US"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, personalInfoQName, 
               1, null, false);
         // The name element at depth 2 nests under personal-information, giving the deepest text
         // in this document at depth 3.
         os.storeElement(Namespaces.TIG_PREFIX, nameQName, 2, null, false);
         os.storeText(new CharString("Sample User"), 3, true);
      }
   }

   /**
    * Produces a stream of TIG group information.
    */
   private static final class AdminGroupsProvider 
         extends AbstractAdminProvider {
      public void provide(QueryRuntime cx, OutputSequence os) 
            throws TLException {
         assert os != null
               : "AdminGroupsProvider::provide(): outputSequence is null.";
         
         QName groupDescriptorQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("group-descriptor"));
         // Emits only an empty group-descriptor root with no attributes or children.
         os.storeDocument(Administrative.GROUPS_URI);
         os.storeElement(Namespaces.TIG_PREFIX, groupDescriptorQName, 
               0, null, false);
      }
   }

   /**
    * Produces a stream of TIG transaction information.
    */
   private static final class AdminTransactionsProvider 
         extends AbstractAdminProvider {
      public void provide(QueryRuntime cx, OutputSequence os) 
            throws TLException {
         assert os != null
               : "AdminTransactionsProvider::provide(): " 
               + "outputSequence is null.";
         
         QName transactionQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("transaction-descriptor"));
         QName statusQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("status"));
         QName sessionIdQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("session-id"));
         QName userQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("user"));
         QName startTimeQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("startTime"));
         QName durationQName 
               = DynamicContext.getInstance().getNameTable().get(
               Namespaces.TIG_URI, new CharString("duration"));

         // One transaction-descriptor root whose five children at depth 1 each carry a single text
         // value at depth 2. All values are fixed literals.
         os.storeDocument(Administrative.TRANSACTIONS_URI);
         os.storeElement(Namespaces.TIG_PREFIX, transactionQName, 
               0, null, false);
         os.storeElement(Namespaces.TIG_PREFIX, statusQName, 1, null, false);
         os.storeText(new CharString("open"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, sessionIdQName, 
               1, null, false);
         os.storeText(new CharString("8123"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, userQName, 1, null, false);
         os.storeText(new CharString("admin"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, startTimeQName, 
               1, null, false);
         os.storeText(new CharString("2000-01-01T01:01:01Z"), 2, true);
         os.storeElement(Namespaces.TIG_PREFIX, durationQName, 1, null, false);
         os.storeText(new CharString("90"), 2, true);
      }
   }


   /**
    * Rethrows a missing class as NoClassDefFoundError, keeping only the message, so callers need
    * not catch the checked exception.
    */
   static Class classForName(String s) {
      try {
         return Class.forName(s);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
};
