/*
 * Builds web-service function descriptors from WSDL 1.1 documents that arrive as a stream of
 * OutputSequence events. Each element becomes a Frame that waits until its attributes have
 * arrived; the next other event starts it, and startElement records messages, port types, bindings
 * with their SOAP, HTTP and MIME extensions, and services in maps keyed by Clark names. A schema
 * under wsdl:types is forwarded to the schema compiler with rebased depths instead. importWSDL
 * reads a document and then the imports it queued, addToScope and allInScope append scope entries,
 * and compileAll then picks a port per service in scope, binds each message to encoder and decoder
 * factories according to the kind of its bound body, and asks the binding extension for the web
 * service of each operation.
 */
package com.drabenix.xquery.webservices.wsdl;

import com.drabenix.error.TLException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.parser.markup.DocTypeMarkup;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.validation.compiler.schema.SchemaCompiler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.compile.StaticException;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.Item;
import com.drabenix.xquery.compile.types.ResolvableItemType;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.compile.types.UnresolvedElement;
import com.drabenix.xquery.compile.types.UnresolvedType;
import com.drabenix.xquery.webservices.encoding.MIMEAttachmentCallback;
import com.drabenix.xquery.webservices.encoding.MultiPartSOAPDecoderFactory;
import com.drabenix.xquery.webservices.encoding.SOAPFactory;
import com.drabenix.xquery.webservices.encoding.SOAPMimePartEncoderFactory;
import com.drabenix.xquery.webservices.http.FormURLEncoderFactory;
import com.drabenix.xquery.webservices.http.HTTPBinding;
import com.drabenix.xquery.webservices.http.HTTPGetMethod;
import com.drabenix.xquery.webservices.http.HTTPOperation;
import com.drabenix.xquery.webservices.mime.MIMEContent;
import com.drabenix.xquery.webservices.mime.MIMEDecoderFactory;
import com.drabenix.xquery.webservices.mime.MIMEEncoderFactory;
import com.drabenix.xquery.webservices.mime.MIMEMultipart;
import com.drabenix.xquery.webservices.mime.MultipartMIMEDecoderFactory;
import com.drabenix.xquery.webservices.mime.MultipartMIMEEncoderFactory;
import com.drabenix.xquery.webservices.mime.XMLDecoderFactory;
import com.drabenix.xquery.webservices.soap.SOAPBinding;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.soap.SOAPHeader;
import com.drabenix.xquery.webservices.soap.SOAPOperation;
import com.drabenix.xquery.webservices.transport.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compiles WSDL 1.1 documents into the web-service functions of a query. The compiler is an
 * OutputSequence: a WSDL document is stored into it (or read by importWSDL), which builds the
 * messages, port types, bindings (with their SOAP, HTTP and MIME extensions) and services. The
 * schemas of the types section are passed on to the schema compiler. compileAll() then turns
 * every operation of the services in scope into a WebServiceDescriptor bound to the web service
 * that runs it.
 */
public class WSDLCompiler implements OutputSequence
{
    /**
     * The namespaces are compared as plain strings with the namespace of each Frame; outside a
     * forwarded schema, startElement ignores an element of any other namespace. XSD also decides
     * whether a part type is looked for among the built-in atomic types.
     */
    private static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
    private static final String SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String HTTP = "http://schemas.xmlsoap.org/wsdl/http/";
    private static final String MIME = "http://schemas.xmlsoap.org/wsdl/mime/";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    /**
     * Matched with startsWith against the type of a mime:content input, so a type with parameters,
     * such as this value followed by "; charset=UTF-8", still selects the form encoder.
     */
    private static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
    /**
     * TEXT_XML is the content type of every mime:mimeXml part. EMPTY is both namespace and local
     * name of the empty message used when an operation has no output, and the local name of a MIME
     * part without a part attribute.
     */
    private static final CharArrayReference TEXT_XML = new CharString("text/xml");
    private static final CharArrayReference EMPTY = new CharString("");

    /**
     * Kinds of message bodies of a bound input or output.
     */
    private static final int SOAP_BODY = 0;
    /**
     * Every bound input or output starts as SOAP_BODY; http:urlEncoded and http:urlReplacement
     * change it to these two kinds, which bindInput maps to the shared HTTPGetMethod bindings.
     */
    private static final int URL_ENCODED = 1;
    private static final int URL_REPLACEMENT = 2;
    /**
     * mime:content and mime:mimeXml give MIME_CONTENT and MIME_XML; mime:multipartRelated gives
     * MULTIPART, whose Body keeps one child Body per MIME part, the SOAP part included.
     */
    private static final int MIME_CONTENT = 3;
    private static final int MIME_XML = 4;
    private static final int MULTIPART = 5;

    /**
     * Both are replaced by initialize. Every QName built here comes from the name table of the
     * current runtime; while the schema compiler is null no schema is forwarded, so the types
     * section is skipped.
     */
    private QueryRuntime m_queryRuntime;
    private SchemaCompiler m_schemaCompiler;

    /**
     * Messages, port types and bindings keyed by the Clark form of their names.
     */
    private final Map m_messages = new HashMap();
    /**
     * A later definition with the same Clark name replaces the earlier one in these maps. Bindings
     * are looked up through the binding QName of a port, and port types through the type QName of
     * a binding.
     */
    private final Map m_portTypes = new HashMap();
    private final Map m_bindings = new HashMap();
    /**
     * Services keyed by the Clark form of their names, in document order.
     */
    private final Map m_services = new LinkedHashMap();
    /**
     * The bound messages of each binding operation, keyed by the operation.
     */
    private final Map m_boundMessages = new HashMap();
    /**
     * The scope: ScopeEntry objects, and how many of them have been compiled.
     */
    private final List m_scope = new ArrayList();
    /**
     * Scope entries before this index were compiled by an earlier compileAll; each call starts
     * here, so every entry is compiled once, and an entry whose compilation throws stays at this
     * index and is tried again by the next call.
     */
    private int m_compiledScope;
    /**
     * Whether a document was stored without any scope being set (then every service is compiled).
     */
    private boolean m_isCompiled;
    /**
     * Locations of wsdl:import elements still to be read.
     */
    private final List m_imports = new ArrayList();
    /**
     * The target namespaces of the documents already read, keyed by their URIs.
     */
    private final Map m_documents = new HashMap();
    /**
     * The target namespace of the last document.
     */
    private CharArrayReference m_lastNamespace;

    //-- document state -------------------------------------------------------------------

    /**
     * The open elements.
     */
    private final List m_frames = new ArrayList();
    /**
     * The element waiting for its attributes, or <code>null</code>.
     */
    private Frame m_pending;
    /**
     * The name and value of an attribute delivered in fragments.
     */
    private String m_attributeName;
    /**
     * storeAttribute appends each fragment of a value here and stores the whole value only when
     * the fragment marked complete arrives, then clears the buffer; the name is taken again from
     * each fragment.
     */
    private final StringBuffer m_attributeValue = new StringBuffer();
    /**
     * The target namespace of the document being read.
     */
    private CharArrayReference m_targetNamespace;
    /**
     * The URI of the document being read, or <code>null</code>.
     */
    private String m_documentURI;
    /**
     * Depth of the schema element being passed to the schema compiler, or -1.
     */
    private int m_schemaDepth = -1;
    /**
     * Whether the inherited namespaces still have to be declared on the schema element.
     */
    private boolean m_isSchemaStart;
    /**
     * Prefixes declared by the schema element itself.
     */
    private final List m_schemaPrefixes = new ArrayList();

    /**
     * Creates a compiler.
     *
     * @param queryRuntime The runtime whose name table the functions use.
     */
    public WSDLCompiler(QueryRuntime queryRuntime)
    {
        assert queryRuntime != null : "WSDLCompiler(): queryRuntime is null.";
        // Until initialize is called there is no schema compiler, so schemas met in documents
        // stored before then are not forwarded.
        m_queryRuntime = queryRuntime;
    }

    /**
     * Sets the runtime and the schema compiler that receives the schemas of the types sections.
     *
     * @param queryRuntime The runtime.
     * @param schemaCompiler The schema compiler, may be <code>null</code>.
     */
    public void initialize(QueryRuntime queryRuntime, SchemaCompiler schemaCompiler)
    {
        assert queryRuntime != null : "WSDLCompiler::initialize(): queryRuntime is null.";
        // Only documents stored after this call forward their wsdl:types schemas, since
        // storeElement tests the schema compiler as each schema element starts.
        m_queryRuntime = queryRuntime;
        m_schemaCompiler = schemaCompiler;
    }

    /**
     * Reads a WSDL document, and the documents it imports.
     *
     * @param queryRuntime The runtime used to read.
     * @param wsdlURI The location of the document.
     * @return The target namespace of the document.
     * @throws TLException When the document cannot be read.
     */
    public CharArrayReference importWSDL(QueryRuntime queryRuntime, CharArrayReference wsdlURI) throws TLException
    {
        assert wsdlURI != null : "WSDLCompiler::importWSDL(): wsdlURI is null.";

        // Example: a document with target namespace A that imports one with namespace B leaves
        // m_lastNamespace at A after read and at B after readImports; it is put back to A, so the
        // value returned and the namespace addToScope resolves names in belong to the document
        // named here. A document already read is not parsed again; read only restores its recorded
        // namespace.
        read(queryRuntime, wsdlURI.toString());
        CharArrayReference namespace = m_lastNamespace;
        readImports(queryRuntime);
        m_lastNamespace = namespace;
        return namespace;
    }

    /**
     * Puts a service (and, when named, one of its ports) in scope. The names are taken in the
     * target namespace of the last document read.
     *
     * @param serviceDefinition The service and port names.
     */
    public void addToScope(ServiceDefinition serviceDefinition) throws TLException
    {
        assert serviceDefinition != null : "WSDLCompiler::addToScope(): serviceDefinition is null.";
        // The names are turned into the Clark form used as keys of m_services and compared with
        // the keys of port names, so they match only services and ports whose names were built in
        // the same namespace.
        serviceDefinition.resolve(m_lastNamespace, getNameTable());
        QName service = serviceDefinition.getServiceName();
        QName port = serviceDefinition.getPortName();
        m_scope.add(new ScopeEntry(null, service != null ? key(service) : null, port != null ? key(port) : null));
    }

    /**
     * Puts every service of the documents with the given target namespace in scope.
     *
     * @param namespace The target namespace.
     */
    public void allInScope(CharArrayReference namespace)
    {
        // A null namespace becomes the empty string, which matches services of documents without a
        // targetNamespace. compileAll treats any non-null m_namespace, even an empty one, as an
        // entry for a whole namespace.
        m_scope.add(new ScopeEntry(namespace != null ? namespace.toString() : "", null, null));
    }

    /**
     * Compiles the operations of the services put in scope since the last call (of every service
     * when no scope was ever set).
     *
     * @param queryRuntime The runtime errors are reported to.
     * @return The library of the web-service functions.
     * @throws TLException When an operation cannot be compiled.
     */
    public WebServiceLibrary compileAll(QueryRuntime queryRuntime) throws TLException
    {
        // Imports queued by documents stored directly, rather than through importWSDL, are read
        // here so their definitions take part.
        readImports(queryRuntime);
        WebServiceLibrary library = new WebServiceLibrary(queryRuntime);
        if (m_scope.isEmpty())
        {
            // The flag is cleared each time a wsdl:definitions element starts. With no scope, the
            // first call compiles every known service, and a later call returns an empty library
            // until another document is read; then every service, earlier ones included, is
            // compiled again.
            if (!m_isCompiled)
            {
                for (Iterator services = m_services.values().iterator(); services.hasNext(); )
                    compileService(queryRuntime, (Service)services.next(), null, library);
                m_isCompiled = true;
            }
            return library;
        }
        // Entries are compiled in the order they were added.
        for (; m_compiledScope < m_scope.size(); m_compiledScope++)
        {
            ScopeEntry entry = (ScopeEntry)m_scope.get(m_compiledScope);
            // An entry for a namespace compiles every service whose document has that target
            // namespace, each at the first port compileService can use; a namespace with no
            // service yields no functions and no error.
            if (entry.m_namespace != null)
            {
                for (Iterator services = m_services.values().iterator(); services.hasNext(); )
                {
                    Service service = (Service)services.next();
                    if (service.m_namespace.equals(entry.m_namespace))
                        compileService(queryRuntime, service, null, library);
                }
            }
            else
            {
                // With a service name the lookup is by its Clark key; without one,
                // HashMap.get(null) finds nothing and the loop below searches the services in
                // document order, stopping after the first one that has a port with the wanted
                // key.
                Service service = (Service)m_services.get(entry.m_service);
                // A port named without its service is looked up in every service.
                for (Iterator services = m_services.values().iterator();
                     entry.m_service == null && service == null && services.hasNext(); )
                {
                    Service candidate = (Service)services.next();
                    for (int i = 0; i < candidate.m_ports.size(); i++)
                        if (key(((Port)candidate.m_ports.get(i)).getName()).equals(entry.m_port))
                            service = candidate;
                }
                // A port key that no service defines, with no service key, gives the port error; a
                // service key not in m_services gives the service error whatever the port key.
                if (service == null && entry.m_service == null)
                    throw StaticException.genericError("The port " + entry.m_port + " is not defined.");
                if (service == null)
                    throw StaticException.genericError("The web service " + entry.m_service + " is not defined.");
                compileService(queryRuntime, service, entry.m_port, library);
            }
        }
        return library;
    }

    //-- compilation ----------------------------------------------------------------------

    /**
     * Compiles the operations of one port of a service: the named port, or else the first port
     * whose binding can be run.
     */
    private void compileService(QueryRuntime queryRuntime, Service service, String portKey, WebServiceLibrary library)
        throws TLException
    {
        // Ports are tried in document order. Without a port key, a port is skipped when its
        // binding is unknown, has no extension (a SOAP binding whose transport was rejected, or an
        // HTTP binding without verb) or the port has no address; the first remaining port is
        // compiled and the rest are ignored.
        for (int i = 0; i < service.m_ports.size(); i++)
        {
            Port port = (Port)service.m_ports.get(i);
            if (portKey != null && !portKey.equals(key(port.getName())))
                continue;
            Binding binding = (Binding)m_bindings.get(key(port.getBinding()));
            if (binding == null || binding.getBindingExtension() == null || port.getAddress() == null)
            {
                if (portKey != null)
                    throw StaticException.genericError("The port " + portKey + " has no supported binding.");
                continue;
            }
            compilePort(queryRuntime, service, port, binding, library);
            // At most one port per service is compiled.
            return;
        }
        // Reaching this with a port key means no port of the service had that key, since a
        // matching port was either compiled or threw. Without a port key, a service with no usable
        // port yields no functions and no error.
        if (portKey != null)
            throw StaticException.genericError("The port " + portKey + " is not defined.");
    }

    /**
     * Compiles every operation of a binding at the address of a port.
     */
    private void compilePort(QueryRuntime queryRuntime, Service service, Port port, Binding binding, WebServiceLibrary library)
        throws TLException
    {
        // Binding operations are paired below with the operations of this port type.
        PortType portType = (PortType)m_portTypes.get(key(binding.getType()));
        if (portType == null)
            throw StaticException.genericError("The port type " + binding.getType() + " is not defined.");

        for (Iterator operations = binding.getOperations().iterator(); operations.hasNext(); )
        {
            Operation operation = (Operation)operations.next();
            // Operations without an abstract counterpart or without an input message, and those
            // the extension rejects for this address, are skipped without error.
            Operation abstractOperation = portType.getCorrespondingOperation(operation);
            if (abstractOperation == null || abstractOperation.getInput() == null)
                continue;
            BindingExtension extension = binding.getBindingExtension();
            if (!extension.isCompatible(queryRuntime, port.getAddress(), binding, operation))
                continue;

            Message input = getMessage(abstractOperation.getInput());
            // An operation without output gets an empty message with an empty name, so its output
            // parts list is empty and its return type is item()*.
            Message output = abstractOperation.getOutput() != null ? getMessage(abstractOperation.getOutput()) : new Message(getNameTable().get(EMPTY, EMPTY));
            abstractOperation.sortParameters();

            // The map is keyed by the binding Operation object that startElement registered, so
            // the Bodies of its wsdl:input and wsdl:output are found here; a missing Body leaves
            // the SOAP defaults of bindInput and bindOutput.
            BoundMessages bound = (BoundMessages)m_boundMessages.get(operation);
            Body inputBody = bound != null ? bound.m_input : null;
            Body outputBody = bound != null ? bound.m_output : null;

            // Example: with message parts a, b and c and soap:body parts="c a", the input
            // arguments are a and c in message order.
            List inputParts = selectParts(input, inputBody);
            List outputParts = selectParts(output, outputBody);

            boolean isRPC = isRPC(binding, operation);
            // The soap:body namespace of the input, when given, names the RPC wrapper and goes to
            // the SOAP factories; otherwise the target namespace of the service's document is
            // used. The function name below always uses the target namespace.
            CharArrayReference namespace = (inputBody != null && inputBody.m_namespace != null) ? inputBody.m_namespace : service.m_targetNamespace;
            QName operationName = getNameTable().get(namespace, operation.getName());

            // This name and the port type name are set on the binding operation itself, which the
            // extension receives.
            operation.setQName(getNameTable().get(service.m_targetNamespace, operation.getName()));
            operation.setPortTypeName(portType.getName());
            // The message bindings built here replace those on the binding operation before
            // extension.compile is called with it; each direction gets both part lists, since one
            // SOAP factory serves as encoder and decoder.
            operation.setInput(bindInput(inputBody, input, inputParts, outputParts, operationName, namespace, isRPC));
            operation.setOutput(bindOutput(outputBody, output, inputParts, outputParts, operationName, namespace, isRPC));

            // The web service is built for the address of this port.
            WebService webService = extension.compile(queryRuntime, port.getAddress(), binding, operation);

            // Arguments follow the order of the selected input parts, so the function arity is
            // their count, attachments of a multipart input included.
            NamedSequenceType[] arguments = new NamedSequenceType[inputParts.size()];
            inputParts.toArray(arguments);
            // The function name is the operation name in the service's target namespace; the
            // return type comes from the output parts.
            WebServiceDescriptor descriptor = new WebServiceDescriptor(operation.getName(),
                getNameTable().get(service.m_targetNamespace, operation.getName()),
                returnType(outputParts), arguments, outputParts);
            descriptor.setPortName(port.getName());
            descriptor.setWebServiceImplementation(webService, arguments.length);
            library.add(descriptor);
        }
    }

    /**
     * Returns the message a message binding of an abstract operation refers to.
     */
    private Message getMessage(MessageBinding binding) throws TLException
    {
        // A message binding is resolved once: the first call looks up the referenced name by its
        // Clark key and stores the message on the binding, later calls return it directly.
        Message message = binding.getMessage();
        if (message == null)
        {
            message = (Message)m_messages.get(key(binding.getName()));
            if (message == null)
                throw StaticException.genericError("The message " + binding.getName() + " is not defined.");
            binding.setMessage(message);
        }
        return message;
    }

    /**
     * Returns the parts of a message that go in the body: those listed by the parts attribute of
     * soap:body, or all of them.
     */
    private static List selectParts(Message message, Body body)
    {
        // Returns a new list, so callers may change it without touching the message. Parts keep
        // message order whatever the order of the names.
        List parts = message.getParts();
        List names = (body != null) ? body.m_parts : null;
        // Names come from the body itself when it has a list, otherwise from the first SOAP child
        // whose parts list is set.
        if (body != null && body.m_kind == MULTIPART)
        {
            // The SOAP part of a multipart message selects its parts; the others are attachments.
            for (int i = 0; names == null && i < body.m_children.size(); i++)
            {
                Body child = (Body)body.m_children.get(i);
                if (child.m_kind == SOAP_BODY)
                    names = child.m_parts;
            }
        }
        // With no list anywhere, every part is selected.
        if (names == null)
            return new ArrayList(parts);
        List selected = new ArrayList();
        for (int i = 0; i < parts.size(); i++)
        {
            NamedSequenceType part = (NamedSequenceType)parts.get(i);
            if (names.contains(part.getName().getLocalName().toString()))
                selected.add(part);
        }
        // Attachment parts of a multipart message are kept after the body parts.
        if (body.m_kind == MULTIPART)
        {
            // Example: parts a, b and c with the SOAP part listing b give b, then a and c as
            // attachments.
            for (int i = 0; i < parts.size(); i++)
                if (!selected.contains(parts.get(i)))
                    selected.add(parts.get(i));
        }
        return selected;
    }

    /**
     * Whether an operation uses the RPC style.
     */
    private static boolean isRPC(Binding binding, Operation operation)
    {
        // The style attribute of soap:operation decides when present, otherwise that of
        // soap:binding; an HTTP binding or a missing style gives document style.
        if (operation.getExtension() instanceof SOAPOperation && ((SOAPOperation)operation.getExtension()).isRPC() != null)
            return ((SOAPOperation)operation.getExtension()).isRPC().booleanValue();
        if (binding.getBindingExtension() instanceof SOAPBinding && ((SOAPBinding)binding.getBindingExtension()).isRPC() != null)
            return ((SOAPBinding)binding.getBindingExtension()).isRPC().booleanValue();
        return false;
    }

    /**
     * Builds the bound input message and its encoder.
     */
    private MessageBinding bindInput(Body body, Message message, List inputParts, List outputParts,
        QName operationName, CharArrayReference namespace, boolean isRPC) throws TLException
    {
        MessageBinding binding;
        // An operation without a bound Body is treated as a SOAP body.
        int kind = (body != null) ? body.m_kind : SOAP_BODY;
        switch (kind)
        {
            // The two HTTP kinds return shared bindings directly, without the message being set on
            // them.
            case URL_ENCODED:
                return HTTPGetMethod.URL_ENCODED;
            case URL_REPLACEMENT:
                return HTTPGetMethod.URL_REPLACEMENT;
            case MIME_CONTENT:
            case MIME_XML:
                // mime:mimeXml is excluded by its kind because its Body also carries a type,
                // text/xml by default. Every other content type, and every mimeXml input with
                // TEXT_XML, is written by the MIME encoder.
                if (kind == MIME_CONTENT && body.m_type != null && body.m_type.toString().startsWith(FORM_URL_ENCODED))
                {
                    binding = new MessageBinding(message.getName());
                    binding.setEncoderFactory(new FormURLEncoderFactory());
                }
                else
                {
                    binding = new MIMEContent(message.getName(), kind == MIME_XML ? TEXT_XML : body.m_type);
                    binding.setEncoderFactory(MIMEEncoderFactory.getInstance());
                }
                break;
            case MULTIPART:
            {
                // Each non-SOAP child becomes a MIME content named by its part attribute, in
                // document order; the SOAP child is moved to the front whatever its position, and
                // its encoder gets the operation name, the input parts, the namespace and the
                // style.
                MIMEMultipart multipart = new MIMEMultipart(message.getName());
                for (int i = 0; i < body.m_children.size(); i++)
                {
                    Body child = (Body)body.m_children.get(i);
                    if (child.m_kind == SOAP_BODY)
                    {
                        SOAPContent content = createSOAPContent(child);
                        content.setMessage(message);
                        content.setEncoderFactory(new SOAPMimePartEncoderFactory(operationName, inputParts, namespace, isRPC));
                        // The SOAP part comes first.
                        List children = multipart.getChildren();
                        children.add(0, content);
                    }
                    else
                    {
                        MIMEContent content = new MIMEContent(partName(child), child.m_kind == MIME_XML ? TEXT_XML : child.m_type);
                        content.setEncoderFactory(MIMEEncoderFactory.getInstance());
                        multipart.add(content);
                    }
                }
                // The multipart encoder is set on the whole message, while each child has its own
                // encoder for its content.
                multipart.setEncoderFactory(MultipartMIMEEncoderFactory.getInstance());
                binding = multipart;
                break;
            }
            default:
            {
                // One SOAPFactory serves as both encoder and decoder of the message; without a
                // Body the message binding carries only the message name.
                SOAPFactory factory = new SOAPFactory(isRPC, operationName, inputParts, outputParts);
                factory.setNamespace(namespace);
                binding = (body != null) ? createSOAPContent(body) : new MessageBinding(message.getName());
                binding.setEncoderFactory(factory);
                binding.setDecoderFactory(factory);
            }
        }
        // Every kind except the two HTTP ones ends here with the message set.
        binding.setMessage(message);
        return binding;
    }

    /**
     * Builds the bound output message and its decoder.
     */
    private MessageBinding bindOutput(Body body, Message message, List inputParts, List outputParts,
        QName operationName, CharArrayReference namespace, boolean isRPC) throws TLException
    {
        MessageBinding binding;
        int kind = (body != null) ? body.m_kind : SOAP_BODY;
        switch (kind)
        {
            // An output is decoded by its content type: mimeXml with the XML decoder, mime:content
            // with the generic MIME decoder.
            case MIME_XML:
                binding = new MIMEContent(message.getName(), TEXT_XML);
                binding.setDecoderFactory(new XMLDecoderFactory());
                break;
            case MIME_CONTENT:
            // An output marked with an HTTP URL kind is read as plain MIME content of the Body's
            // type.
            case URL_ENCODED:
            case URL_REPLACEMENT:
                binding = new MIMEContent(message.getName(), body.m_type);
                binding.setDecoderFactory(MIMEDecoderFactory.getInstance());
                break;
            case MULTIPART:
            {
                MIMEMultipart multipart = new MIMEMultipart(message.getName());
                // Unlike the input, the SOAP child is not added to the output multipart; its
                // presence selects the SOAP multipart decoder, built with the output parts, a new
                // attachment callback and the style, instead of the plain multipart decoder.
                boolean hasSOAP = false;
                for (int i = 0; i < body.m_children.size(); i++)
                {
                    Body child = (Body)body.m_children.get(i);
                    if (child.m_kind == SOAP_BODY)
                        hasSOAP = true;
                    else
                        multipart.add(new MIMEContent(partName(child), child.m_kind == MIME_XML ? TEXT_XML : child.m_type));
                }
                multipart.setDecoderFactory(hasSOAP ?
                    (com.drabenix.xquery.webservices.encoding.DecoderFactory)new MultiPartSOAPDecoderFactory(outputParts, new MIMEAttachmentCallback(), isRPC) :
                    MultipartMIMEDecoderFactory.getInstance());
                binding = multipart;
                break;
            }
            default:
            {
                SOAPFactory factory = new SOAPFactory(isRPC, operationName, inputParts, outputParts);
                factory.setNamespace(namespace);
                binding = (body != null) ? createSOAPContent(body) : new MessageBinding(message.getName());
                binding.setEncoderFactory(factory);
                binding.setDecoderFactory(factory);
            }
        }
        binding.setMessage(message);
        return binding;
    }

    /**
     * Builds the SOAP content of a soap:body.
     */
    private SOAPContent createSOAPContent(Body body) throws TLException
    {
        // The raw parts text, use, encoding style and namespace of the soap:body are copied, and
        // its soap:header entries are added in document order.
        SOAPContent content = new SOAPContent(body.m_partsText, body.m_isLiteral,
            body.m_encodingStyle, body.m_namespace);
        for (int i = 0; i < body.m_headers.size(); i++)
            content.addHeader((SOAPHeader)body.m_headers.get(i));
        return content;
    }

    /**
     * The name of the message part a MIME part carries.
     */
    private QName partName(Body body)
    {
        // A part without a part attribute gets the empty local name; MIME part names have no
        // namespace.
        return getNameTable().get(null, body.m_part != null ? body.m_part : EMPTY);
    }

    /**
     * The return type of an operation: the type of its only output part, or item()* otherwise.
     */
    private static SequenceType returnType(List outputParts)
    {
        // Example: one output part typed xsd:int gives that part's type; zero or two parts give
        // item()*.
        if (outputParts.size() == 1)
        {
            NamedSequenceType part = (NamedSequenceType)outputParts.get(0);
            return new SequenceType(part);
        }
        return new SequenceType(Item.ITEM, SequenceType.ZERO_OR_MORE);
    }

    //-- reading --------------------------------------------------------------------------

    /**
     * Reads one document into this compiler.
     */
    private void read(QueryRuntime queryRuntime, String uri) throws TLException
    {
        // A URI is read at most once; a recorded null leaves m_lastNamespace unchanged.
        if (m_documents.containsKey(uri))
        {
            if (m_documents.get(uri) != null)
                m_lastNamespace = (CharArrayReference)m_documents.get(uri);
            return;
        }
        // Recorded before reading, so a document that imports itself is read once.
        m_documents.put(uri, null);
        // Import locations of this document are resolved against this URI; storeDocument may
        // replace it with the URI the reader reports.
        m_documentURI = uri;
        try
        {
            // The runtime parses the document and sends its events to the store methods of this
            // compiler.
            queryRuntime.read(new CharString(uri), this);
        }
        catch (java.io.IOException e)
        {
            // An I/O failure is reported as a TLException; the URI stays recorded with a null
            // namespace, so a later read of it does nothing.
            throw new TLException(e);
        }
        // The reader normally completes the document itself.
        if (!m_frames.isEmpty() || m_pending != null)
            setComplete();
        // The namespace recorded is the one set by the document's wsdl:definitions.
        m_documents.put(uri, m_lastNamespace);
    }

    /**
     * Reads the documents named by wsdl:import elements.
     */
    private void readImports(QueryRuntime queryRuntime) throws TLException
    {
        // Imports are read first in, first out; reading one may queue more, and the loop runs
        // until none are left, while documents already read are skipped by read.
        while (!m_imports.isEmpty())
            read(queryRuntime, (String)m_imports.remove(0));
    }

    //-- OutputSequence -------------------------------------------------------------------

    public QNameTable getNameTable()
    {
        // The table is fetched from the current runtime on each call, so it follows the runtime
        // last given to initialize.
        return m_queryRuntime.getNameTable();
    }

    public void storeDocument(CharArrayReference documentURI) throws TLException
    {
        // A null or empty URI keeps the one read set.
        if (documentURI != null && documentURI.length() > 0)
            m_documentURI = documentURI.toString();
    }

    public void storeElement(CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation, boolean isNil)
        throws TLException
    {
        // Inside a schema the element goes to the schema compiler with its depth rebased: for a
        // schema element at depth 3, a child at depth 4 is passed as depth 1.
        if (isInSchema(depth))
        {
            declareInheritedNamespaces();
            m_schemaCompiler.storeElement(prefix, name, depth - m_schemaDepth, annotation, isNil);
            return;
        }
        // A new element first starts the pending element and ends the open elements at its depth
        // or deeper, such as a finished sibling and its descendants.
        close(depth);

        Frame frame = new Frame();
        frame.m_depth = depth;
        // A name without namespace gets the empty string, so is() only compares strings.
        frame.m_namespace = name.getNamespaceURI() != null ? name.getNamespaceURI().toString() : "";
        frame.m_local = name.getLocalName().toString();
        // The element stays pending until another event arrives, because its attributes come in
        // later storeAttribute calls.
        m_pending = frame;
        m_frames.add(frame);

        Frame parent = parent(frame);
        // A schema of the types section is passed on whole to the schema compiler.
        if (m_schemaCompiler != null && parent != null && is(parent, WSDL, "types") && is(frame, XSD, "schema"))
        {
            // The schema frame stays on the stack, so its namespace declarations are kept and
            // close() later ends it, but it is never pending and startElement never sees it.
            m_pending = null;
            m_schemaDepth = depth;
            m_isSchemaStart = true;
            m_schemaPrefixes.clear();
            // The schema element itself is forwarded at depth 0.
            m_schemaCompiler.storeElement(prefix, name, 0, annotation, isNil);
        }
    }

    public void storeNamespace(CharArrayReference prefix, CharArrayReference uri, int depth, AttributeMarkup markup, boolean isComplete)
        throws TLException
    {
        if (isInSchema(depth))
        {
            // While the schema element is still starting, declarations one level below it are its
            // own; their prefixes are remembered so the inherited set does not declare them again.
            // Any other declaration first flushes the inherited ones.
            if (m_isSchemaStart && depth == m_schemaDepth + 1)
                m_schemaPrefixes.add(prefix != null ? prefix.toString() : "");
            else
                declareInheritedNamespaces();
            m_schemaCompiler.storeNamespace(prefix, uri, depth - m_schemaDepth, markup, isComplete);
        }
        // The declarations of the schema element also hold inside it.
        if (!m_frames.isEmpty())
        {
            // Outside a schema the top frame is the element just stored; inside one it is the
            // schema frame, since schema descendants get no frame. A null prefix is stored as the
            // empty string, for the default namespace.
            Frame frame = (Frame)m_frames.get(m_frames.size() - 1);
            if (frame.m_namespaces == null)
                frame.m_namespaces = new HashMap();
            frame.m_namespaces.put(prefix != null ? prefix.toString() : "", uri != null ? uri.toString() : "");
        }
    }

    public void storeAttribute(CharArrayReference prefix, QName name, CharArrayReference value, int depth,
        TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException
    {
        if (isInSchema(depth))
        {
            declareInheritedNamespaces();
            m_schemaCompiler.storeAttribute(prefix, name, value, depth - m_schemaDepth, annotation, markup, isComplete);
            return;
        }
        // Attributes of elements already started, and attributes in a namespace, are ignored.
        if (m_pending == null || name.getNamespaceURI() != null)
            return;
        m_attributeName = name.getLocalName().toString();
        if (value != null)
            m_attributeValue.append(value.toString());
        if (isComplete)
        {
            if (m_pending.m_attributes == null)
                m_pending.m_attributes = new HashMap();
            m_pending.m_attributes.put(m_attributeName, m_attributeValue.toString());
            m_attributeValue.setLength(0);
        }
    }

    public void storeText(CharArrayReference text, int depth, boolean isComplete) throws TLException
    {
        if (isInSchema(depth))
        {
            declareInheritedNamespaces();
            m_schemaCompiler.storeText(text, depth - m_schemaDepth, isComplete);
            return;
        }
        // Text outside a schema carries no WSDL data; it only starts the pending element and ends
        // elements at its depth or deeper.
        close(depth);
    }

    public void storeCData(CharArrayReference data, int depth, boolean isComplete) throws TLException
    {
        if (isInSchema(depth))
        {
            declareInheritedNamespaces();
            m_schemaCompiler.storeCData(data, depth - m_schemaDepth, isComplete);
            return;
        }
        close(depth);
    }

    public void storeComment(CharArrayReference comment, int depth, boolean isComplete) throws TLException
    {
        // Comments, processing instructions and white space inside a schema are dropped rather
        // than forwarded.
        if (isInSchema(depth))
            return;
        close(depth);
    }

    public void storePI(CharArrayReference target, CharArrayReference data, int depth, CharArrayReference markup, boolean isComplete)
        throws TLException
    {
        if (isInSchema(depth))
            return;
        close(depth);
    }

    public void storeWhiteSpace(CharArrayReference whiteSpace, int depth, boolean isComplete) throws TLException
    {
        if (isInSchema(depth))
            return;
        close(depth);
    }

    public void storeBinary(CharArrayReference contentType, byte[] data, int offset, int length, int depth, boolean isComplete)
        throws TLException
    {
        // Binary data inside a schema is dropped; outside one it only closes elements, as text
        // does.
        if (!isInSchema(depth))
            close(depth);
    }

    /**
     * The XML and document type declarations are not needed to read the definitions.
     */
    public void storeXMLDeclaration(CharArrayReference version, CharArrayReference encoding, CharArrayReference standalone,
        CharArrayReference literalMarkup) throws TLException
    {
    }

    public void storeDocTypeDeclaration(CharArrayReference name, CharArrayReference externalId, CharArrayReference internalSubset,
        DocTypeMarkup markup, boolean isComplete) throws TLException
    {
    }

    public void storeTypedValue(TypedValue value) throws TLException
    {
        // A typed value ends the document: any open schema and every open element are closed.
        setComplete();
    }

    /**
     * Ends the document: closes every open element.
     */
    public void setComplete() throws TLException
    {
        // An open schema is completed first; close(-1) then starts a pending element and pops
        // every frame, and clearing the URI makes later import locations resolve as given.
        if (m_schemaDepth >= 0)
            endSchema();
        close(-1);
        m_documentURI = null;
    }

    /**
     * Notifications from the reader are ignored.
     */
    public void notify(Priority priority, TLException e) throws TLException
    {
    }

    //-- element handling -----------------------------------------------------------------

    /**
     * Whether an event at the given depth belongs to the schema being passed on; ends the schema
     * when the event is after it.
     */
    private boolean isInSchema(int depth) throws TLException
    {
        if (m_schemaDepth < 0)
            return false;
        // An event at the schema element's depth or shallower means the schema has ended: it is
        // completed here and the caller handles the event as WSDL, its close() ending the schema
        // frame. Example: with a schema at depth 2, a following sibling at depth 2 ends it and may
        // start the next schema.
        if (depth > m_schemaDepth)
            return true;
        endSchema();
        return false;
    }

    /**
     * Ends the schema being passed on.
     */
    private void endSchema() throws TLException
    {
        // Declaring here also covers a schema that forwarded nothing after its start.
        declareInheritedNamespaces();
        m_schemaDepth = -1;
        m_schemaCompiler.setComplete();
        // The schema element is closed like any other element.
    }

    /**
     * Declares on the schema element the namespaces it inherits from the WSDL document.
     */
    private void declareInheritedNamespaces() throws TLException
    {
        // Runs once per schema, at the first forwarded event after the schema element's own
        // declarations.
        if (!m_isSchemaStart)
            return;
        m_isSchemaStart = false;
        Map inherited = new HashMap();
        // The schema's own frame is the last one; its declarations are not inherited.
        for (int i = 0; i < m_frames.size() - 1; i++)
        {
            // Frames are taken outermost first, so an inner declaration wins: definitions binding
            // tns to A and types binding it to B give B.
            Frame frame = (Frame)m_frames.get(i);
            if (frame.m_namespaces != null)
                inherited.putAll(frame.m_namespaces);
        }
        for (Iterator entries = inherited.entrySet().iterator(); entries.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)entries.next();
            String prefix = (String)entry.getKey();
            // A prefix the schema element declares itself keeps its own value.
            if (m_schemaPrefixes.contains(prefix))
                continue;
            // The empty prefix is passed as null, for the default namespace, at depth 1, where the
            // schema element's own declarations arrive.
            m_schemaCompiler.storeNamespace(prefix.length() > 0 ? new CharString(prefix) : null,
                new CharString((String)entry.getValue()), 1, null, true);
        }
    }

    /**
     * Starts the pending element, then ends the open elements at the given depth or deeper.
     */
    private void close(int depth) throws TLException
    {
        // The pending element is started first, so it acts on its attributes even when the event
        // that ends it comes right after.
        if (m_pending != null)
        {
            Frame frame = m_pending;
            m_pending = null;
            startElement(frame);
        }
        while (!m_frames.isEmpty())
        {
            Frame frame = (Frame)m_frames.get(m_frames.size() - 1);
            // Frames are ended innermost first, stopping at the first one shallower than the given
            // depth.
            if (frame.m_depth < depth)
                break;
            // The parent is looked up before removal, since parent() finds it by its position in
            // the stack.
            Frame parent = parent(frame);
            m_frames.remove(m_frames.size() - 1);
            endElement(frame, parent);
        }
    }

    /**
     * Acts on an element once its attributes are known.
     */
    private void startElement(Frame frame) throws TLException
    {
        // Elements are recognized by namespace, local name and ancestors; each recorded object is
        // kept in the frame's m_data so that children can reach it.
        Frame parent = parent(frame);
        Frame grandParent = parent != null ? parent(parent) : null;
        QNameTable nameTable = getNameTable();

        if (frame.m_namespace.equals(WSDL))
        {
            // Only the root wsdl:definitions sets the target namespace, empty by default, used for
            // every name defined after it; it also marks the document as not yet compiled.
            if (frame.m_local.equals("definitions") && parent == null)
            {
                String targetNamespace = attribute(frame, "targetNamespace");
                m_targetNamespace = new CharString(targetNamespace != null ? targetNamespace : "");
                m_lastNamespace = m_targetNamespace;
                m_isCompiled = false;
            }
            else if (parent == null)
                return;
            else if (frame.m_local.equals("import") && is(parent, WSDL, "definitions"))
            {
                // The import is resolved against the current document, queued and read later by
                // readImports; an import without location is ignored.
                String location = attribute(frame, "location");
                if (location != null)
                    m_imports.add(resolveLocation(location));
            }
            else if (frame.m_local.equals("message") && is(parent, WSDL, "definitions"))
            {
                // Message, port type, binding, service and port names are built in the target
                // namespace of the current document.
                Message message = new Message(nameTable.get(m_targetNamespace, new CharString(attribute(frame, "name"))));
                m_messages.put(key(message.getName()), message);
                frame.m_data = message;
            }
            else if (frame.m_local.equals("part") && is(parent, WSDL, "message"))
                ((Message)parent.m_data).add(createPart(frame));
            else if (frame.m_local.equals("portType") && is(parent, WSDL, "definitions"))
            {
                PortType portType = new PortType(nameTable.get(m_targetNamespace, new CharString(attribute(frame, "name"))));
                m_portTypes.put(key(portType.getName()), portType);
                frame.m_data = portType;
            }
            else if (frame.m_local.equals("operation") && is(parent, WSDL, "portType"))
            {
                Operation operation = new Operation(new CharString(attribute(frame, "name")), true);
                operation.setPortTypeName(((PortType)parent.m_data).getName());
                String order = attribute(frame, "parameterOrder");
                if (order != null)
                {
                    // Example: parameterOrder=" a  b " is trimmed and split on runs of white space
                    // into a and b.
                    String[] names = order.trim().split("\\s+");
                    CharArrayReference[] parameterOrder = new CharArrayReference[names.length];
                    for (int i = 0; i < names.length; i++)
                        parameterOrder[i] = new CharString(names[i]);
                    operation.setParameterOrder(parameterOrder);
                }
                frame.m_data = operation;
            }
            else if (is(parent, WSDL, "operation") && grandParent != null && is(grandParent, WSDL, "portType"))
            {
                // wsdl:input, output and fault of a port type operation refer to their message by
                // QName; the Message itself is found later by getMessage, and other children are
                // ignored.
                Operation operation = (Operation)parent.m_data;
                MessageBinding binding = new MessageBinding(resolveQName(frame, attribute(frame, "message")));
                if (frame.m_local.equals("input"))
                {
                    operation.setInput(binding);
                    setInputName(operation, frame);
                }
                else if (frame.m_local.equals("output"))
                    operation.setOutput(binding);
                else if (frame.m_local.equals("fault"))
                    operation.addFault(binding);
            }
            else if (frame.m_local.equals("binding") && is(parent, WSDL, "definitions"))
            {
                // The type attribute is resolved against the prefixes in scope of this element.
                Binding binding = new Binding(nameTable.get(m_targetNamespace, new CharString(attribute(frame, "name"))),
                    resolveQName(frame, attribute(frame, "type")));
                m_bindings.put(key(binding.getName()), binding);
                frame.m_data = binding;
            }
            else if (frame.m_local.equals("operation") && is(parent, WSDL, "binding"))
            {
                // Each binding operation gets its own BoundMessages entry, keyed by this object,
                // which its input and output Bodies are attached to.
                Operation operation = new Operation(new CharString(attribute(frame, "name")), false);
                m_boundMessages.put(operation, new BoundMessages());
                frame.m_data = operation;
            }
            else if (is(parent, WSDL, "operation") && grandParent != null && is(grandParent, WSDL, "binding"))
            {
                // A bound input or output starts as a SOAP body, which its extension children
                // change through the Body in m_data. A wsdl:fault of a binding operation gets no
                // Body, so its extensions are ignored.
                Operation operation = (Operation)parent.m_data;
                if (frame.m_local.equals("input"))
                {
                    setInputName(operation, frame);
                    Body body = new Body(SOAP_BODY);
                    ((BoundMessages)m_boundMessages.get(operation)).m_input = body;
                    frame.m_data = body;
                }
                else if (frame.m_local.equals("output"))
                {
                    Body body = new Body(SOAP_BODY);
                    ((BoundMessages)m_boundMessages.get(operation)).m_output = body;
                    frame.m_data = body;
                }
            }
            else if (frame.m_local.equals("service") && is(parent, WSDL, "definitions"))
            {
                // m_namespace keeps the target namespace as a string for allInScope matching,
                // while m_targetNamespace names the operations.
                Service service = new Service();
                service.m_name = nameTable.get(m_targetNamespace, new CharString(attribute(frame, "name")));
                service.m_namespace = m_targetNamespace.toString();
                service.m_targetNamespace = m_targetNamespace;
                m_services.put(key(service.m_name), service);
                frame.m_data = service;
            }
            else if (frame.m_local.equals("port") && is(parent, WSDL, "service"))
            {
                // Ports keep document order, which compileService follows.
                Port port = new Port(nameTable.get(m_targetNamespace, new CharString(attribute(frame, "name"))),
                    resolveQName(frame, attribute(frame, "binding")));
                ((Service)parent.m_data).m_ports.add(port);
                frame.m_data = port;
            }
        }
        else if (parent != null && (frame.m_namespace.equals(SOAP) || frame.m_namespace.equals(HTTP)))
            startExtension(frame, parent);
        else if (parent != null && frame.m_namespace.equals(MIME))
            startMIME(frame, parent);
    }

    /**
     * Acts on an element of the SOAP or HTTP binding extensions.
     */
    private void startExtension(Frame frame, Frame parent) throws TLException
    {
        // SOAP and HTTP elements share this dispatch; isSOAP picks the variant where they differ.
        boolean isSOAP = frame.m_namespace.equals(SOAP);
        if (frame.m_local.equals("binding") && is(parent, WSDL, "binding"))
        {
            // An http:binding without a verb leaves the binding without extension, so its ports
            // are skipped.
            Binding binding = (Binding)parent.m_data;
            if (isSOAP)
            {
                String transport = attribute(frame, "transport");
                try
                {
                    // The binding is RPC only when style is "rpc"; any other or no style gives
                    // document style, and a missing transport defaults to the SOAP HTTP transport.
                    binding.setBindingExtension(new SOAPBinding(Boolean.valueOf("rpc".equals(attribute(frame, "style"))),
                        transport != null ? transport : com.drabenix.xquery.webservices.soap.SOAP.HTTP_TRANSPORT));
                }
                catch (TLException e)
                {
                    // A transport other than HTTP leaves the binding without extension, so its
                    // ports are not used.
                    m_queryRuntime.log(4, e);
                }
            }
            else if (attribute(frame, "verb") != null)
                binding.setBindingExtension(HTTPBinding.getHTTPBinding(attribute(frame, "verb")));
        }
        else if (frame.m_local.equals("operation") && is(parent, WSDL, "operation"))
        {
            Operation operation = (Operation)parent.m_data;
            // A wsdl:operation that was not recorded has no data, and its extension is ignored.
            if (operation == null)
                return;
            if (isSOAP)
            {
                // Without a style attribute the SOAPOperation holds null, so isRPC falls back to
                // the binding; a missing soapAction becomes the empty string.
                String style = attribute(frame, "style");
                String action = attribute(frame, "soapAction");
                operation.setExtension(new SOAPOperation(style != null ? Boolean.valueOf("rpc".equals(style)) : null,
                    new CharString(action != null ? action : "")));
            }
            else
            {
                String location = attribute(frame, "location");
                // An http:operation without location keeps a null location.
                operation.setExtension(new HTTPOperation(location != null ? new CharString(location) : null));
            }
        }
        else if (frame.m_local.equals("address") && is(parent, WSDL, "port"))
        {
            // soap:address and http:address give the port its address; a port without one is not
            // compiled.
            String location = attribute(frame, "location");
            if (location != null)
                ((Port)parent.m_data).setAddress(new CharString(location));
        }
        else if (isSOAP && frame.m_local.equals("body") && parent.m_data instanceof Body)
        {
            // The Body comes from a bound input or output, or from a mime:part, which shares the
            // multipart Body.
            Body body = (Body)parent.m_data;
            // A soap:body inside a multipart part is one child of the multipart body.
            if (body.m_kind == MULTIPART)
            {
                Body child = new Body(SOAP_BODY);
                body.m_children.add(child);
                body = child;
            }
            // Outside a multipart, soap:body sets the kind back to SOAP, even after a MIME element
            // of the same input or output.
            body.m_kind = SOAP_BODY;
            setSOAPBody(body, frame);
        }
        else if (isSOAP && frame.m_local.equals("header") && parent.m_data instanceof Body)
        {
            Body body = (Body)parent.m_data;
            // A soap:header needs both part and message attributes or is ignored; it is literal
            // unless use is "encoded", and goes to the Body of the enclosing element.
            String part = attribute(frame, "part");
            String message = attribute(frame, "message");
            if (part != null && message != null)
            {
                SOAPHeader header = new SOAPHeader(resolveQName(frame, message), new CharString(part));
                header.setLiteral(!"encoded".equals(attribute(frame, "use")));
                body.m_headers.add(header);
            }
        }
        else if (!isSOAP && parent.m_data instanceof Body)
        {
            // Other HTTP elements inside a Body leave it unchanged.
            Body body = (Body)parent.m_data;
            if (frame.m_local.equals("urlEncoded"))
                body.m_kind = URL_ENCODED;
            else if (frame.m_local.equals("urlReplacement"))
                body.m_kind = URL_REPLACEMENT;
        }
    }

    /**
     * Acts on an element of the MIME binding extension.
     */
    private void startMIME(Frame frame, Frame parent)
    {
        // multipartRelated gives its own frame the same Body, so its mime:part children reach it.
        if (frame.m_local.equals("multipartRelated") && parent.m_data instanceof Body)
        {
            Body body = (Body)parent.m_data;
            body.m_kind = MULTIPART;
            frame.m_data = body;
        }
        else if (frame.m_local.equals("part") && is(parent, MIME, "multipartRelated"))
            frame.m_data = parent.m_data;
        else if ((frame.m_local.equals("content") || frame.m_local.equals("mimeXml")) && parent.m_data instanceof Body)
        {
            Body body = (Body)parent.m_data;
            int kind = frame.m_local.equals("content") ? MIME_CONTENT : MIME_XML;
            String type = attribute(frame, "type");
            String part = attribute(frame, "part");
            // In a multipart, each accepted element becomes a new child; only the first
            // alternative of a mime:part is used, the flag being kept on the mime:part frame.
            // Example: a part listing image/gif then image/jpeg yields one child of type
            // image/gif.
            if (body.m_kind == MULTIPART)
            {
                // Several alternatives of one MIME part describe one attachment.
                if (is(parent, MIME, "part") && parent.m_isUsed)
                    return;
                parent.m_isUsed = true;
                Body child = new Body(kind);
                // A missing type defaults to application/octet-stream.
                child.m_type = new CharString(type != null ? type : "application/octet-stream");
                child.m_part = part != null ? new CharString(part) : null;
                body.m_children.add(child);
            }
            else if (body.m_kind == SOAP_BODY || body.m_kind == kind)
            {
                // Outside a multipart, a MIME element replaces the SOAP default or a previous
                // element of the same kind, so the last alternative wins; when a different kind is
                // already set, such as urlEncoded, the element is ignored.
                body.m_kind = kind;
                body.m_type = new CharString(type != null ? type : (kind == MIME_XML ? "text/xml" : "application/octet-stream"));
                body.m_part = part != null ? new CharString(part) : null;
            }
        }
    }

    /**
     * Ends an element.
     */
    private void endElement(Frame frame, Frame parent)
    {
        // Only the end of a recorded wsdl:operation does anything; other elements need no action
        // when they end.
        if (is(frame, WSDL, "operation") && frame.m_data instanceof Operation)
        {
            Operation operation = (Operation)frame.m_data;
            // The operation is added once its input name is known, since its key includes it.
            if (parent != null && parent.m_data instanceof PortType)
                ((PortType)parent.m_data).add(operation);
            else if (parent != null && parent.m_data instanceof Binding)
                ((Binding)parent.m_data).addOperation(operation);
        }
    }

    /**
     * Records the attributes of a soap:body.
     */
    private void setSOAPBody(Body body, Frame frame)
    {
        String parts = attribute(frame, "parts");
        String namespace = attribute(frame, "namespace");
        String encodingStyle = attribute(frame, "encodingStyle");
        // Only use="encoded" makes the body encoded; a missing use means literal.
        body.m_isLiteral = !"encoded".equals(attribute(frame, "use"));
        body.m_partsText = parts != null ? new CharString(parts) : null;
        // Example: parts=" a  b " gives a and b; parts="" gives an empty list, which selects no
        // body parts, unlike a missing attribute, whose null list selects every part.
        if (parts != null)
        {
            body.m_parts = new ArrayList();
            String[] names = parts.trim().split("\\s+");
            for (int i = 0; i < names.length; i++)
                if (names[i].length() > 0)
                    body.m_parts.add(names[i]);
        }
        body.m_namespace = namespace != null ? new CharString(namespace) : null;
        body.m_encodingStyle = encodingStyle != null ? new CharString(encodingStyle) : null;
    }

    /**
     * Sets the name of the input of an operation from its name attribute.
     */
    private void setInputName(Operation operation, Frame frame)
    {
        // Without a name attribute the input name is left unset.
        String name = attribute(frame, "name");
        if (name != null)
            operation.setInputName(getNameTable().get(m_targetNamespace, new CharString(name)));
    }

    /**
     * Builds a message part: an element part or a typed part.
     */
    private NamedSequenceType createPart(Frame frame) throws TLException
    {
        String partName = attribute(frame, "name");
        String element = attribute(frame, "element");
        String type = attribute(frame, "type");
        // Part names have no namespace, and each part occurs exactly once.
        QName name = getNameTable().get(null, new CharString(partName));
        CharArrayReference lexical = new CharString(partName);
        if (element != null)
        {
            // An element part carries the resolved element name and an UnresolvedElement of it.
            QName elementName = resolveQName(frame, element);
            return new NamedSequenceType(lexical, name, NamedSequenceType.ELEMENT, elementName,
                new UnresolvedElement(elementName), SequenceType.EXACTLY_ONE);
        }
        // A part with neither attribute defaults to xsd:anyType, resolved through the document's
        // own declarations, so the prefix xsd must be bound in scope of the part or an
        // unresolvable prefix error is thrown.
        QName typeName = resolveQName(frame, type != null ? type : "xsd:anyType");
        ResolvableItemType itemType = null;
        // A name of the XML Schema namespace maps to a built-in atomic type when one matches; a
        // null namespace gives the string "null", which never matches. Any other name, or no
        // match, becomes an UnresolvedType.
        if (XSD.equals(String.valueOf(typeName.getNamespaceURI())))
            itemType = builtInType(typeName.getLocalName().toString());
        if (itemType == null)
            itemType = new UnresolvedType(typeName);
        return new NamedSequenceType(lexical, name, NamedSequenceType.TYPE, typeName, itemType, SequenceType.EXACTLY_ONE);
    }

    /**
     * The built-in atomic type of a local name of the schema namespace, or <code>null</code>.
     */
    private static ResolvableItemType builtInType(String local)
    {
        // A linear scan; null entries and types without name are skipped.
        BaseAtomicType[] types = BaseAtomicType.BASE_ATOMIC_TYPES;
        for (int i = 0; i < types.length; i++)
        {
            if (types[i] != null && types[i].getTypeName() != null &&
                types[i].getTypeName().getLocalName().equals(local) &&
                XSD.equals(String.valueOf(types[i].getTypeName().getNamespaceURI())))
                return types[i];
        }
        return null;
    }

    //-- helpers --------------------------------------------------------------------------

    /**
     * Resolves a QName-valued attribute against the namespaces in scope of an element.
     */
    private QName resolveQName(Frame frame, String value) throws TLException
    {
        if (value == null)
            throw StaticException.genericError("A WSDL name reference is missing.");
        // The search runs from the element's own frame outward, so the innermost declaration wins.
        // Example: "tns:Echo" with tns bound to namespace A on wsdl:definitions gives {A}Echo; an
        // unprefixed name takes the default namespace in scope, or none.
        int colon = value.indexOf(':');
        String prefix = colon < 0 ? "" : value.substring(0, colon);
        String local = value.substring(colon + 1);
        String uri = null;
        // The xml prefix is bound by definition and needs no declaration.
        if (prefix.equals("xml"))
            uri = Namespaces.XML_URI.toString();
        for (int i = m_frames.indexOf(frame); uri == null && i >= 0; i--)
        {
            Frame scope = (Frame)m_frames.get(i);
            if (scope.m_namespaces != null && scope.m_namespaces.containsKey(prefix))
                uri = (String)scope.m_namespaces.get(prefix);
        }
        if (uri == null && prefix.length() > 0)
            throw StaticException.unresolvablePrefix(prefix);
        // A namespace bound to the empty string gives a name with no namespace.
        return getNameTable().get(uri != null && uri.length() > 0 ? new CharString(uri) : null, new CharString(local));
    }

    /**
     * Resolves the location of an import against the document being read.
     */
    private String resolveLocation(String location)
    {
        // Example: a document read from dir/svc.wsdl that imports types.wsdl queues
        // dir/types.wsdl. Without a document URI, or when resolution fails, the location is used
        // as given.
        if (m_documentURI == null)
            return location;
        try
        {
            return new java.net.URI(m_documentURI).resolve(location).toString();
        }
        catch (Exception e)
        {
            return location;
        }
    }

    private static String attribute(Frame frame, String name)
    {
        // Null when the element had no unprefixed attribute of that name.
        return frame.m_attributes != null ? (String)frame.m_attributes.get(name) : null;
    }

    private Frame parent(Frame frame)
    {
        // The stack holds open elements in nesting order, so the frame just below is the enclosing
        // element; the root gets null.
        int index = m_frames.indexOf(frame);
        return index > 0 ? (Frame)m_frames.get(index - 1) : null;
    }

    private static boolean is(Frame frame, String namespace, String local)
    {
        return frame.m_namespace.equals(namespace) && frame.m_local.equals(local);
    }

    /**
     * The Clark form of a name, used as a map key.
     */
    private static String key(QName name)
    {
        CharArrayReference uri = name.getNamespaceURI();
        // Example: {A}Echo, or {}Echo without namespace, so a name with no namespace and one in
        // the empty namespace share a key.
        return "{" + (uri != null ? uri.toString() : "") + "}" + name.getLocalName().toString();
    }

    /**
     * An open element of the WSDL document.
     */
    private static final class Frame
    {
        /**
         * The depth as reported by the reader; m_attributes holds only unprefixed attributes,
         * m_namespaces the declarations made on this element, m_data the object the element built
         * or inherited, and m_isUsed marks a mime:part whose first alternative was taken.
         */
        int m_depth;
        String m_namespace;
        String m_local;
        Map m_attributes;
        Map m_namespaces;
        Object m_data;
        boolean m_isUsed;
    }

    /**
     * The bound input or output of a binding operation, as its extension elements describe it.
     */
    private static final class Body
    {
        /**
         * One of the kind constants; m_parts is null when every part is selected, m_partsText
         * keeps the attribute as written, m_type and m_part describe MIME content, and m_children
         * holds the parts of a multipart.
         */
        int m_kind;
        List m_parts;
        CharArrayReference m_partsText;
        boolean m_isLiteral = true;
        CharArrayReference m_namespace;
        CharArrayReference m_encodingStyle;
        CharArrayReference m_type;
        CharArrayReference m_part;
        final List m_headers = new ArrayList();
        final List m_children = new ArrayList();

        Body(int kind)
        {
            m_kind = kind;
        }
    }

    /**
     * The bound messages of a binding operation.
     */
    private static final class BoundMessages
    {
        /**
         * Either Body stays null when the binding operation has no input or output element.
         */
        Body m_input;
        Body m_output;
    }

    /**
     * A wsdl:service: its name, target namespace and ports.
     */
    private static final class Service
    {
        /**
         * m_ports lists the ports in document order.
         */
        QName m_name;
        String m_namespace;
        CharArrayReference m_targetNamespace;
        final List m_ports = new ArrayList();
    }

    /**
     * What was put in scope: every service of a namespace, or one service and possibly one port.
     */
    private static final class ScopeEntry
    {
        /**
         * addToScope leaves the namespace null and sets the service key, with a null port key when
         * no port is named; allInScope sets only the namespace.
         */
        final String m_namespace;
        final String m_service;
        final String m_port;

        ScopeEntry(String namespace, String service, String port)
        {
            m_namespace = namespace;
            m_service = service;
            m_port = port;
        }
    }
}
