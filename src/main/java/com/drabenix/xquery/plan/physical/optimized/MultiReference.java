/*
 * Wraps a non-singleton provider so several indirects can read from it, each asking for an input
 * mode. indirect() compares the requested mode with the decorated provider's own input mode;
 * compatible requests get an Indirect over this object, and other requests get an Indirect over an
 * additional provider built by createAdditionalProvider(). Additional providers are cached per
 * mode in m_providers and listed in m_providersToBeRendered. The byte-code render() restarts the
 * decorated provider, then installs and restarts each listed provider, so every indirect must be
 * created before that render runs.
 */
package com.drabenix.xquery.plan.physical.optimized;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSInteger;
import com.drabenix.xquery.codegen.ByteCodeOutputStream;
import com.drabenix.xquery.codegen.CompilerCache;
import com.drabenix.xquery.io.InputMode;
import com.drabenix.xquery.plan.physical.ChildReference;
import com.drabenix.xquery.plan.physical.Indirect;
import com.drabenix.xquery.plan.physical.Physical;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.Refinable;
import com.drabenix.xquery.plan.physical.helper.AbstractProviderDecorator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The MultiReference decorates a provider so that it can be referenced through
 * several indirects.  Input modes the decorated provider can't serve directly are
 * served by additional providers, which are installed and restarted along with it.
 */
public class MultiReference extends AbstractProviderDecorator {

    /**
     * Indexed directly by input mode value and null until the first additional provider is
     * created; one provider may fill several slots.
     */
    private Provider[] m_providers;
    /**
     * Distinct additional providers in creation order, each added once; render() walks this list.
     */
    private List m_providersToBeRendered;
    /**
     * Mode names joined by '|' for the "modes" attribute, starting with the decorated provider's
     * own mode; if the base mode is A and one additional provider serves B, it reads "A|B".
     */
    private UnsyncStringBuffer buffer;

    private static final CharArrayReference LOCAL_NAME;
    static { LOCAL_NAME = new CharString("multi-reference"); }

    /**
     * Constructs a MultiReference decorating the given provider.
     * @param refined the decorated provider
     */
    public MultiReference(final Provider refined) {
        super(refined);

        assert !refined.isSingleton() : "MultiReference(): not designed to work with singletons.";

        buffer = new UnsyncStringBuffer();
        // Reset support is required because render() and reset() both restart the decorated
        // provider.
        refined.require(Provider.RESET);
        buffer.append(InputMode.getNameFor(getInputMode()));
    }

    public final void render(final QNameTable names, final OutputSequence out, final int depth) throws TLException {
        out.storeElement(Physical.NAMESPACE_PREFIX, names.get(Physical.NAMESPACE_URI, LOCAL_NAME), depth, null, true);
        out.storeAttribute(null, names.get(null, "id"), new XSInteger(hashCode()), depth+1, null, null, true);
        // Turns true as soon as one additional provider has been created, since that is when
        // m_providers is allocated.
        out.storeAttribute(null, names.get(null, "has-indirects"), XSBoolean.getBoolean(m_providers != null), depth+1, null, null, true);
        out.storeAttribute(null, names.get(null, "modes"), buffer, depth+1, null, null, true);
    }

    public final short getStackUsage() {
        return 0;
    }

    /**
     * @return always -2
     */
    public final short getStackNetUsage() {
        return -2;
    }

    /**
     * Restarts the decorated provider, then installs and restarts every
     * additional provider.
     *
     * @param cache the compiler cache
     * @param b the byte-code stream
     * @return b for chaining method calls
     */
    public ByteCodeOutputStream render(final CompilerCache cache, final ByteCodeOutputStream b) {
        getProvider().restart(cache, b);
        // Two stack words are dropped after the decorated provider's restart code; this matches
        // the net usage of -2.
        b.write(88); // pop2
        if (m_providersToBeRendered != null) {
            for (Iterator iterator = m_providersToBeRendered.iterator(); iterator.hasNext();) {
                Provider provider = (Provider)iterator.next();
                // Child references are told to pass empty input before their install code is
                // emitted.
                if (provider.isRefinable() && ((Refinable)provider).isChildReference()) {
                    ((ChildReference)provider).passEmpty(true);
                }
                // Each additional provider follows the order install, pop2, restart.
                provider.install(cache, b);
                b.write(88); // pop2
                provider.restart(cache, b);
            }
            return b;
        }
        return b;
    }

    public final void reset(final CompilerCache cache, final ByteCodeOutputStream b) {
        restart(cache, b);
    }

    public final Provider indirect(final int mode, final int type, final boolean isExactlyOne) {

        // True when the decorated provider can serve the requested mode itself, so no additional
        // provider is needed.
        boolean same;
        switch(getInputMode()) {
        case InputMode.NAVIGATE_ALL:
            same = (mode == InputMode.NAVIGATE_CONTEXT) || (mode == InputMode.NAVIGATE_ALL) || (mode == InputMode.NAVIGATE_BINARY);
            break;
        case InputMode.NAVIGATE_CONTENT:
            same = ((mode == InputMode.NAVIGATE_CONTEXT) || (mode == InputMode.NAVIGATE_ALL));
            break;
        case InputMode.NAVIGATE_COMMENT:
        case InputMode.NAVIGATE_PI:
        case InputMode.NAVIGATE_TEXT:
        case InputMode.NAVIGATE_CDATA:
            same = ((mode == getInputMode()) || (mode == InputMode.NAVIGATE_CONTENT)) || ((mode == InputMode.NAVIGATE_ALL) || (mode == InputMode.NAVIGATE_ATOMIZE) || (mode == InputMode.NAVIGATE_CONTEXT));
            break;
        case InputMode.NAVIGATE_CONTEXT:
            // Serving NAVIGATE_ALL from a context-mode provider works only if it stores
            // everything, so STORE_ALL is requested on each such call.
            if (mode == InputMode.NAVIGATE_ALL) {
                same = true;
                getProvider().require(Provider.STORE_ALL);
                break;
            }
            same = (mode == InputMode.NAVIGATE_CONTEXT);
            break;
        case InputMode.NAVIGATE_BINARY:
            same = ((mode == InputMode.NAVIGATE_CONTEXT) || (mode == InputMode.NAVIGATE_ALL));
            break;
        case InputMode.NAVIGATE_ATOMIZE:
            same = ((mode == InputMode.NAVIGATE_CONTENT) || (mode == InputMode.NAVIGATE_ATOMIZE));
            break;
        case InputMode.NAVIGATE_NAMESPACE:
            same = (mode == getInputMode());
            break;
        default:
            same = false;
        }

        // For a NAVIGATE_ATOMIZE provider, a NAVIGATE_CONTENT request wraps this object, while a
        // NAVIGATE_CONTEXT request falls to the default-false path and wraps an additional
        // provider.
        return (same ?
                            new Indirect(this, isExactlyOne) :
                            new Indirect(createAdditionalProvider(mode, isExactlyOne), isExactlyOne));
    }


    /**
     * @return this MultiReference
     */
    public final Provider getBase() {
        return this;
    }

    public final boolean isPositionRelative() {
        return false;
    }

    /**
     * Restarts the wrapped provider.
     */
    public final void restart(final CompilerCache cache, final ByteCodeOutputStream b) {
        getProvider().restart(cache, b);
    }

    /**
     * Returns the cached provider for the mode if one exists; otherwise it asks the decorated
     * provider for an indirect of that mode and registers the result.
     */
    private Provider createAdditionalProvider(final int mode, final boolean isExactlyOne) {
        Provider provider = null;

        //
        // Lazily create the providers array.
        //

        if (m_providers == null) {
            // Sixteen slots, so every mode value passed in must lie in 0 to 15.
            m_providers = new Provider[16];
            m_providersToBeRendered = new ArrayList();
        } else {
            // A hit here skips the buffer append and list add, so a provider shared across modes
            // is rendered once.
            if (m_providers[mode] != null) {
                return m_providers[mode];
            }
        }

        buffer.append('|').append(InputMode.getNameFor(mode));

        provider = getProvider().indirect(mode, getType(), isExactlyOne);

        // Register the new provider for every mode it can serve.
        switch(mode) {
        case InputMode.NAVIGATE_ALL:
        case InputMode.NAVIGATE_BINARY:
            m_providers[InputMode.NAVIGATE_CONTEXT] = provider;
            m_providers[InputMode.NAVIGATE_ALL] = provider;
            m_providers[InputMode.NAVIGATE_BINARY] = provider;
            break;
        case InputMode.NAVIGATE_CONTENT:
        case InputMode.NAVIGATE_ATOMIZE:
            m_providers[InputMode.NAVIGATE_ATOMIZE] = provider;
            m_providers[InputMode.NAVIGATE_CONTENT] = provider;
            break;
        case InputMode.NAVIGATE_NAMESPACE:
            m_providers[mode] = provider;
            break;
        // Comment, PI, text and CDATA providers also take over the ATOMIZE, CONTENT, ALL and
        // CONTEXT slots, overwriting any provider stored there before.
        default:
            m_providers[mode] = provider;
            m_providers[InputMode.NAVIGATE_ATOMIZE] = provider;
            m_providers[InputMode.NAVIGATE_CONTENT] = provider;
            m_providers[InputMode.NAVIGATE_ALL] = provider;
            m_providers[InputMode.NAVIGATE_CONTEXT] = provider;
        }

        m_providersToBeRendered.add(provider);
        // Reset support is required because render() calls restart on it.
        provider.require(Provider.RESET);
        return provider;
    }

    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class multiReferenceClass;
}
