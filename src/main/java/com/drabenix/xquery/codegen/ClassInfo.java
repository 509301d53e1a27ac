package com.drabenix.xquery.codegen;

/**
 * Represents a class reference in the <code>ConstantPool</code>.
 */
public class ClassInfo extends ConstantInfo {

	/**
	 * The class referred to.
	 */
	private final Class m_class;

	/**
	 * The internal form of the class name, built on first use.
	 */
	private CharSequence m_internalForm;

	/**
	 * Creates a <code>ClassInfo</code> for the given class.
	 *
	 * @param clazz The class.
	 */
	public ClassInfo(final Class clazz) {
		assert clazz != null : "ClassInfo::ClassInfo(): clazz is null.";
		m_class = clazz;
	}

	/**
	 * Returns the class name in internal form, for example <code>java/lang/Object</code>.
	 */
	public final synchronized CharSequence getInternalForm() {
		// The constants are static and shared, so several threads may ask at once. Synchronizing
		// means the name is built once and then published.
		if (m_internalForm == null) {
			m_internalForm = CodeGenerator.internalizeClassName(m_class);
		}
		return m_internalForm;
	}
}
