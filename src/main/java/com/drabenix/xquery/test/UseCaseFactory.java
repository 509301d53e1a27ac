/*
 * Builds in-memory query sources for a fixed set of test URIs. getQueriable compares the given URI
 * with six constants, asks getQuerySchema for the matching schema, and wraps that schema in an
 * anonymous QueriableStub. That stub's document, collection and target loaders each return a new
 * input sequence bound to the schema, and its release does nothing. getQuerySchema builds each
 * schema as a tree in a ConcreteSchemaDefinition: add registers a node and returns its int id,
 * setRoot, addRelationship and addAttribute link those ids, and calculate runs last. No state is
 * kept between calls, so every call builds a fresh schema object.
 */
package com.drabenix.xquery.test;

import com.drabenix.error.TLException;
import com.drabenix.parser.PrefixMapping;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.AbstractMetaNode;
import com.drabenix.xquery.common.ConcreteSchemaDefinition;
import com.drabenix.xquery.common.SchemaDefinition;
import com.drabenix.xquery.io.InputSequence;

/**
 * Factory class for getting references to use cases.  This class allows
 * "using" queries without having to formally "use" a use case.
 *
 */
public final class UseCaseFactory {

  //URI for XMP book sample
  public static final String XMP_BIB_XML= "test://xmp/bib.xml";
  /**
   * Like XMP_BIB_XML, each URI constant is matched in getQueriable, which picks the schema id and
   * input sequence class for it.
   */
  public static final String XMP_REVIEWS_XML= "test://xmp/reviews.xml";
  public static final String XMP_BOOKS_XML= "test://xmp/books.xml";
  public static final String XMP_PRICES_XML= "test://xmp/prices.xml";
  //URI for Namespace use case sample
  public static final String NS_AUCTIONS_XML = "test://ns/auctions.xml";
  //URI for unit test sample
  public static final String UNIT_META_XML = "test://unit/meta.xml"; 
  
  /**
   * Schema ids passed to getQuerySchema. Ids with no case in its switch, such as 5 or 8, give a
   * schema with no nodes rather than an error.
   */
  private static final int BIB        = 1;
  private static final int REVIEWS    = 2;
  private static final int BOOKS      = 3;
  private static final int PRICES     = 4;
  private static final int AUCTION    = 7;
  private static final int META_DECORATION = 11;
  
  
  /**
   * Not to be instantiated.
   */
  private UseCaseFactory() {
    super();
  }

  /**
   * Get the use case at URI uri.
   *
   * @param uri The URI whose content to get
   * @throws TLException if uri names no known use case
   */
  public static final Queriable getQueriable(CharSequence uri)
    throws TLException
  {
    // The assert runs only when assertions are enabled. Without them, a null uri fails with a
    // NullPointerException at the first uri.equals call.
    assert uri != null : "UseCaseFactory::getQueriable(): uri is null.";

    // Every branch below either assigns retval or throws, so the method never returns null.
    Queriable retval = null;
    
    // The comparison uses uri's own equals. A String argument matches by content, but another
    // CharSequence type matches only if its equals accepts a String.
    if (uri.equals(XMP_BIB_XML)) {
      // Each call builds a new schema, so two Queriables for the same URI never share a schema
      // object.
      final SchemaDefinition schemaDefinition= getQuerySchema(BIB);//like "bib.xsd"
      // schemaDefinition is final so the anonymous class can capture it. The same instance serves
      // the stub's constructor and every input sequence it creates.
      retval = new QueriableStub(new CharString(uri.toString()), schemaDefinition) {
        public InputSequence loadDocument(QueryRuntime queryRuntime) {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public InputSequence loadCollection(QueryRuntime queryRuntime) {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        // childInputSequence and target are ignored. A targeted load returns the same kind of
        // fresh sequence as a full document load.
        public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence childInputSequence, CharArrayReference target) throws TLException {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        // Nothing is pooled or tracked here, so releasing a sequence needs no cleanup.
        public void release(InputSequence inputSequence) {
          return;
        }
      };
    } else if (uri.equals(XMP_REVIEWS_XML)) {
      final SchemaDefinition schemaDefinition= getQuerySchema(REVIEWS);//like "reviews.xsd"
      retval = new QueriableStub(new CharString(uri.toString()), schemaDefinition) {
        public InputSequence loadDocument(QueryRuntime queryRuntime) {
          return new ReviewsXMLInputSequence(queryRuntime, schemaDefinition);
        }

        public InputSequence loadCollection(QueryRuntime queryRuntime) {
          return new ReviewsXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence childInputSequence, CharArrayReference target) throws TLException {
          return new ReviewsXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public void release(InputSequence inputSequence) {
          return;
        }
      };
    } else if (uri.equals(XMP_BOOKS_XML)) {
      final SchemaDefinition schemaDefinition= getQuerySchema(BOOKS);//like "books.xsd"
      retval = new QueriableStub(new CharString(uri.toString()), schemaDefinition) {
        public InputSequence loadDocument(QueryRuntime queryRuntime) {
          return new BooksXMLInputSequence(queryRuntime, schemaDefinition);
        }

        public InputSequence loadCollection(QueryRuntime queryRuntime) {
          return new BooksXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence childInputSequence, CharArrayReference target) throws TLException {
          return new BooksXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public void release(InputSequence inputSequence) {
          return;
        }
      };
    } else if (uri.equals(XMP_PRICES_XML)) {
      final SchemaDefinition schemaDefinition= getQuerySchema(PRICES);//like "prices.xsd"
      retval = new QueriableStub(new CharString(uri.toString()), schemaDefinition) {
        public InputSequence loadDocument(QueryRuntime queryRuntime) {
          return new PricesXMLInputSequence(queryRuntime, schemaDefinition);
        }

        public InputSequence loadCollection(QueryRuntime queryRuntime) {
          return new PricesXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence childInputSequence, CharArrayReference target) throws TLException {
          return new PricesXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public void release(InputSequence inputSequence) {
          return;
        }
      };
    } else if (uri.equals(NS_AUCTIONS_XML)) {
      // The auction schema is paired with BibXMLInputSequence, the same class the bib URI uses,
      // but built with this schema instead.
      final SchemaDefinition schemaDefinition= getQuerySchema(AUCTION);//like "auctions.xsd"
      retval = new QueriableStub(new CharString(uri.toString()), schemaDefinition) {
        public InputSequence loadDocument(QueryRuntime queryRuntime) {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }

        public InputSequence loadCollection(QueryRuntime queryRuntime) {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence childInputSequence, CharArrayReference target) throws TLException {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public void release(InputSequence inputSequence) {
          return;
        }
      };
    } else if (uri.equals(UNIT_META_XML)) {
      // The meta schema is also read through BibXMLInputSequence, bound to the META_DECORATION
      // schema.
      final SchemaDefinition schemaDefinition= getQuerySchema(META_DECORATION);
      retval = new QueriableStub(new CharString(uri.toString()), schemaDefinition) {
        public InputSequence loadDocument(QueryRuntime queryRuntime) {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }

        public InputSequence loadCollection(QueryRuntime queryRuntime) {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public InputSequence targetDocument(QueryRuntime queryRuntime, InputSequence childInputSequence, CharArrayReference target) throws TLException {
          return new BibXMLInputSequence(queryRuntime, schemaDefinition);
        }
        public void release(InputSequence inputSequence) {
          return;
        }
      };
    } else {
      // Any URI outside the six constants ends here, so callers get an exception instead of a null
      // Queriable.
      throw UseCaseException.unknownUseCase(uri);
    }
    return retval;
  }

  /**
   * Builds the schema tree for one id. In every call below, the second AbstractMetaNode argument
   * is one more than the parent's value (the root has 0). The third argument is 2 for every node
   * passed to addAttribute and 1 for all others. A QName object may back several nodes, and each
   * add still creates a separate node with its own id.
   */
  public static SchemaDefinition getQuerySchema(int documentId) {
    ConcreteSchemaDefinition csd= new ConcreteSchemaDefinition();
    QName myQName=null;
    // parent and child hold node ids returned by csd.add. Each case assigns them before reading
    // them.
    int parent, child;
 
    switch(documentId) {
      case(BIB):
        myQName= getQName(null, "bib");
        // The id returned by add is the only handle to the node, so it is kept in parent for
        // setRoot and the links that follow.
        parent= csd.add(new AbstractMetaNode(myQName, 0, 1, 1));
        csd.setRoot(parent);  
        
          myQName= getQName(null, "book");
          child= csd.add(new AbstractMetaNode(myQName, 1, 1, 1));//nillable
          csd.addRelationship(parent, child);
              
          // From here on, parent is the book node, so year, title, author, publisher, price and
          // editor all hang under book rather than bib.
          parent= child;//----------------------------------------------
              
              myQName= getQName(null, "year");
              // year is linked with addAttribute, so it is an attribute of book, not a child
              // element.
              child= csd.add(new AbstractMetaNode(myQName, 2, 2, TypedValue.XS_INTEGER));//attribute integer
              csd.addAttribute(parent, child);
    
              myQName= getQName(null, "title");
              child= csd.add(new AbstractMetaNode(myQName, 2, 1, 48));//element any
              csd.addRelationship(parent, child);
              
              myQName= getQName(null, "author");
              child= csd.add(new AbstractMetaNode(myQName, 2, 1, 1));//nillable
              csd.addRelationship(parent, child);
    
                  // last and first are kept in locals and reused under editor. While they are
                  // added here, child still holds the author id, so these nodes belong to author.
                  QName last= getQName(null, "last");
                  csd.addRelationship(child, csd.add(new AbstractMetaNode(last, 3, 1, 48)));
    
                  QName first= getQName(null, "first");
                  csd.addRelationship(child, csd.add(new AbstractMetaNode(first, 3, 1, 48)));
                                      
              csd.addRelationship(parent, csd.add(new AbstractMetaNode(getQName(null, "publisher"), 2, 1, 48)));
              csd.addRelationship(parent, csd.add(new AbstractMetaNode(getQName(null, "price"), 2, 1, TypedValue.XS_DECIMAL)));//decimal
              csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(null, "editor"), 2, 1, 1)));//nillable
    
                // Separate last and first nodes are created for editor, sharing only the QName
                // objects with the author's nodes.
                csd.addRelationship(child, csd.add(new AbstractMetaNode(last, 3, 1, 48)));
                csd.addRelationship(child, csd.add(new AbstractMetaNode(first, 3, 1, 48)));
                csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "affiliation"), 3, 1, 48)));
                                   
        break;
        
      case(REVIEWS):        
        myQName= getQName(null, "reviews");
        parent= csd.add(new AbstractMetaNode(myQName, 0, 1, 48));
        csd.setRoot(parent);  
        
        // child becomes the entry node, and title, price and review are each linked under entry.
        csd.addRelationship(parent, child=csd.add(new AbstractMetaNode(getQName(null, "entry"), 1, 1, 48)));
    
        csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "title"), 2, 1, 48)));
        csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "price"), 2, 1, TypedValue.XS_DECIMAL)));
        csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "review"), 2, 1, 48)));
        break;
        
      case (BOOKS):
        parent= csd.add(new AbstractMetaNode(getQName(null, "chapter"), 0, 1, 48));
        csd.setRoot(parent);

        csd.addRelationship(parent, csd.add(new AbstractMetaNode(getQName(null, "title"), 1, 1, 48)));
        // Java evaluates arguments left to right, so the first argument is still the chapter id
        // and parent then becomes the new section. Example: if chapter is id 0 and the section
        // gets id 2, the call links 0 to 2 and leaves parent at 2.
        csd.addRelationship(parent, parent= csd.add(new AbstractMetaNode(getQName(null, "section"), 1, 1, 48)));

          // A section holds a title and nested sections, one level deeper each.
          csd.addRelationship(parent, csd.add(new AbstractMetaNode(getQName(null, "title"), 2, 1, 48)));
          // The same left-to-right rule nests a second section, at level 2, inside the first. The
          // title on the next line goes under this inner section at level 3.
          csd.addRelationship(parent, parent= csd.add(new AbstractMetaNode(getQName(null, "section"), 2, 1, 48)));

            csd.addRelationship(parent, csd.add(new AbstractMetaNode(getQName(null, "title"), 3, 1, 48)));
        break;

      case (PRICES):
        parent= csd.add(new AbstractMetaNode(getQName(null, "prices"), 0, 1, 48));
        csd.setRoot(parent);

        // The book node under prices carries title, source and price children.
        csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(null, "book"), 1, 1, 48)));

        csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "title"), 2, 1, 48)));
        csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "source"), 2, 1, 48)));
        csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(null, "price"), 2, 1, TypedValue.XS_DECIMAL)));
        break;
      
      case (AUCTION):
  			// ma is the namespace of most element names in the auction tree. Attribute names use
  			// the auctioneers, xlink and XML Schema namespaces instead.
  			String ma = "http://www.example.com/AuctionWatch";
  			
  			parent = csd.add(new AbstractMetaNode(getQName(ma, "AuctionWatchList"), 0, 1, 48));
  			csd.setRoot(parent);			
    					
  				csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(ma, "Auction"), 1, 1, 48)));

  					parent = child;//--------------------------------------------------
  					
    				// notice that in the DataGuide, attribute nodes are parent of an element node
  					// there are two item types, str and ID, that are the same
  					String auctioneers="http://www.example.com/auctioneers";

  					// The two ID attributes share a local name but get distinct namespace URIs,
  					// built by appending a fragment to the auctioneers URI. As a result, Auction
  					// carries two different attributes.
  					csd.addAttribute(parent, csd.add(new AbstractMetaNode(getQName(auctioneers+"#yabadoo", "ID"), 2, 2, 48)));

  					csd.addAttribute(parent, csd.add(new AbstractMetaNode(getQName(auctioneers+"#anyzone", "ID"), 2, 2, 48)));
    				
    				// child is reassigned to AuctionHomePage, and its two xlink attributes sit one
    				// level below it.
    				csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(ma, "AuctionHomePage"), 2, 1, 48)));
    					String xlink = "http://www.w3.org/1999/xlink";

    					// xlink_type and xlink_href are kept so the MemberInfoPage nodes under
    					// High_Bidder and Seller can reuse the same names.
    					QName xlink_type= getQName(xlink, "type");
    					QName xlink_href= getQName(xlink, "href");
    					csd.addAttribute(child, csd.add(new AbstractMetaNode(xlink_type, 3, 2, 36)));
    					csd.addAttribute(child, csd.add(new AbstractMetaNode(xlink_href, 3, 2, 10)));

    				csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(ma, "Schedule"), 2, 1, 48)));
    				
    				  int maSchedule= child;  // remember so we can return two (sub)nodes
    					
    					// While child is overwritten with Open and then Close, maSchedule keeps
    					// both linked to Schedule.
    					csd.addRelationship(maSchedule, child= csd.add(new AbstractMetaNode(getQName(ma, "Open"), 3, 1, TypedValue.XS_DATE_TIME)));

    					QName dt_type = getQName("http://www.w3.org/2001/XMLSchema", "type");
    					csd.addAttribute(child, csd.add(new AbstractMetaNode(dt_type, 4, 2, 37)));
    				
    					csd.addRelationship(maSchedule, child= csd.add(new AbstractMetaNode(getQName(ma, "Close"), 3, 1, TypedValue.XS_DATE_TIME)));

    					// dt_type is reused, but a new attribute node is added for Close, distinct
    					// from the one under Open.
    					csd.addAttribute(child, csd.add(new AbstractMetaNode(dt_type, 4, 2, 37)));
    				
    				csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(ma, "Price"), 2, 1, 48)));
    				
    				int maPrice= child;  // remember so we can return two (sub)nodes

    					// Start and Current each get their own currency attribute node from the
    					// shared maCurrency name. Number_of_Bids gets none.
    					csd.addRelationship(maPrice, child= csd.add(new AbstractMetaNode(getQName(ma, "Start"), 3, 1, TypedValue.XS_DECIMAL)));
    					
    					QName maCurrency= getQName(ma, "currency");
    					csd.addAttribute(child, csd.add(new AbstractMetaNode(maCurrency, 4, 2, 36)));
    				
    					csd.addRelationship(maPrice, child= csd.add(new AbstractMetaNode(getQName(ma, "Current"), 3, 1, TypedValue.XS_DECIMAL)));
    					csd.addAttribute(child, csd.add(new AbstractMetaNode(maCurrency, 4, 2, 36)));
    				
    					csd.addRelationship(maPrice, csd.add(new AbstractMetaNode(getQName(ma, "Number_of_Bids"), 3, 1, 41)));

    				// Trading_Partners has two children, High_Bidder and Seller. ma_TP keeps its
    				// id because child moves on to each of them.
    				csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(ma, "Trading_Partners"), 2, 1, 48)));
    				
    				int ma_TP= child;  // remember so we can return two (sub)nodes
    					
    					csd.addRelationship(ma_TP, child= csd.add(new AbstractMetaNode(getQName(ma, "High_Bidder"), 3, 1, 48)));
    				
    					int ma_HB= child;  // remember so we can return more than two (sub)nodes

    						String eachbay= "http://www.example.com/auctioneers#eachbay";
    						
    						QName eb_id=       getQName(eachbay, "ID"),      
    							    eb_PosCom=   getQName(eachbay, "PositiveComments"),
    							    eb_NeutCom=  getQName(eachbay, "NeutralComments"),
    							    eb_NegCom=   getQName(eachbay, "NegativeComments");

    						// These four are child elements of High_Bidder, not attributes,
    						// because they use addRelationship.
    						csd.addRelationship(ma_HB, csd.add(new AbstractMetaNode(eb_id      , 4, 1, 36)));
    						csd.addRelationship(ma_HB, csd.add(new AbstractMetaNode(eb_PosCom  , 4, 1, 41)));
    						csd.addRelationship(ma_HB, csd.add(new AbstractMetaNode(eb_NeutCom , 4, 1, 41)));
    						csd.addRelationship(ma_HB, csd.add(new AbstractMetaNode(eb_NegCom  , 4, 1, 41)));
 
    						QName ma_MIP;
    						csd.addRelationship(ma_HB, child= csd.add(new AbstractMetaNode(ma_MIP= getQName(ma, "MemberInfoPage"), 4, 1, 10)));
    							//Same types as above
    							csd.addAttribute(child, csd.add(new AbstractMetaNode(xlink_type, 5, 2, 36)));
    							// href and role are attributes of MemberInfoPage, one level below
    							// it, alongside type.
    							csd.addAttribute(child, csd.add(new AbstractMetaNode(xlink_href, 5, 2, 10)));
    							csd.addAttribute(child, csd.add(new AbstractMetaNode(getQName(xlink, "role"), 5, 2, 46)));//Szuri

    				  // Seller is added to ma_TP, so it is a sibling of High_Bidder, not a child.
    				  csd.addRelationship(ma_TP, child= csd.add(new AbstractMetaNode(getQName(ma, "Seller"), 3, 1, 48)));

    				  	int ma_seller= child;

    				  		String anyzone="http://www.example.com/auctioneers#anyzone";

    				  		QName az_id= getQName(anyzone, "ID"); 
    				  		QName az_Since= getQName(anyzone, "Member_Since");
    				  		QName az_Rating= getQName(anyzone, "Rating");

    						    // Seller first gets the anyzone ID, Member_Since and Rating. The
    						    // eachbay nodes follow, so it holds two ID elements in different
    						    // namespaces.
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(az_id      , 4, 1, 36)));//ID of szymbolic type
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(            az_Since, 4, 1, 48)));//Member_Since of type any
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(            az_Rating, 4, 1, TypedValue.XS_INTEGER)));//Rating of type int
                                                                                           //----------------------------------------------------------------
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(eb_id      , 4, 1, 36)));
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(eb_PosCom  , 4, 1, 41)));
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(eb_NeutCom , 4, 1, 41)));
    						    csd.addRelationship(ma_seller, csd.add(new AbstractMetaNode(eb_NegCom  , 4, 1, 41)));

    						    // Seller gets its own MemberInfoPage node with the same three
    						    // xlink attributes as the one under High_Bidder.
    						    csd.addRelationship(ma_seller, child= csd.add(new AbstractMetaNode(ma_MIP, 4, 1, 10)));
    										//Same types as above
                                            csd.addAttribute(child, csd.add(new AbstractMetaNode(xlink_type, 5, 2, 36)));
                                            csd.addAttribute(child, csd.add(new AbstractMetaNode(xlink_href, 5, 2, 10)));
                                            csd.addAttribute(child, csd.add(new AbstractMetaNode(getQName(xlink, "role"), 5, 2, 46)));//Szuri
    					
    			  // parent still holds Auction here, so Details is a direct child of Auction at
    			  // level 2.
    			  csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(ma, "Details"), 2, 1, 48)));
    						    
    				  // parent now holds Details, so record below is placed at level 3.
    				  parent= child;//-----------------------------------------------
    				  
    				  String record="http://www.example.org/music/records";

    				  	// artist, title, recorded and label are each linked to child, which is the
    				  	// record node.
    				  	csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(record, "record"), 3, 1, 48)));    				  	

								csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(record, "artist"), 4, 1, 48)));								
								csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(record, "title"), 4, 1, 48)));								
								csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(record, "recorded"), 4, 1, 26)));								
								csd.addRelationship(child, csd.add(new AbstractMetaNode(getQName(record, "label"), 4, 1, 48)));								
								
						  // parent becomes record, so remark is a sibling of artist at level 4,
						  // not nested below label.
						  parent= child;//---------------------------------------------------------------
								
    					    csd.addRelationship(parent, child= csd.add(new AbstractMetaNode(getQName(record, "remark"), 4, 1, 48)));								
							
							  // lang is named with getXmlQName, so it is in the namespace held by
							  // PrefixMapping.XML_URI rather than ma or record.
							  csd.addAttribute(child, csd.add(new AbstractMetaNode(getXmlQName("lang"), 5, 2, 34)));//str
			
  				//END OF AUCTION CASE 
			break;
			
      // Three branches r1, r2 and r3 each contain an a node. The aQName, bQName and cQName objects
      // are shared across branches, while every add creates a new node.
      case (META_DECORATION):
        myQName= getQName(null, "meta");
        // root keeps the meta id because parent is reused for each branch and then for each a
        // node.
        int root = csd.add(new AbstractMetaNode(myQName, 0, 1, 48));
        csd.setRoot(root);
        
        QName aQName = getQName(null, "a");
        QName bQName = getQName(null, "b");
        QName cQName = getQName(null, "c");
          
        // The assignment inside the call moves parent to r1 after root is read as the first
        // argument.
        csd.addRelationship(root, parent = csd.add(new AbstractMetaNode(getQName(null, "r1"), 1, 1, 48)));
        
          csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(aQName, 2, 1, 48)));
          parent = child;
                 
            csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(bQName, 3, 1, 48)));
            // child is overwritten, but b and c are both linked to the same a node because parent
            // does not change between the two lines.
            csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(cQName, 3, 1, 48)));
        
        // r2 repeats r1's shape: an a node holding b and c.
        csd.addRelationship(root, parent = csd.add(new AbstractMetaNode(getQName(null, "r2"), 1, 1, 48)));
          csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(aQName, 2, 1, 48)));
          parent = child;
        
            csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(bQName, 3, 1, 48)));
            csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(cQName, 3, 1, 48)));
        
        // r3 differs from r1 and r2: its a node gets only b. This is the last case, so leaving the
        // switch needs no break.
        csd.addRelationship(root, parent = csd.add(new AbstractMetaNode(getQName(null, "r3"), 1, 1, 48)));
          csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(aQName, 2, 1, 48)));
          parent = child;
        
            csd.addRelationship(parent, child = csd.add(new AbstractMetaNode(bQName, 3, 1, 48)));
          
    }
    
    // calculate() runs after every node and link has been added, including for ids that match no
    // case.
    csd.calculate();
    // For an id with no case, the returned schema has no root and no nodes, since nothing was
    // added before calculate.
    return csd;
  }

  /**
   * Builds a name in the namespace held by PrefixMapping.XML_URI, as used for the lang attribute.
   */
  private static final QName getXmlQName(String local) {
    return new QName(PrefixMapping.XML_URI, new CharString(local));
  }

  /**
   * A null uri gives a QName with a null namespace, as for the unqualified names in the bib,
   * reviews, books, prices and meta schemas. Any other uri is wrapped in a CharString.
   */
  private static final QName getQName(String uri, String local) {
    if (uri == null) {
      return new QName(null, new CharString(local));
    } else {
      return new QName(new CharString(uri), new CharString(local));
    }
  }
}
