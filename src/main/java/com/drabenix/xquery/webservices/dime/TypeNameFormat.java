package com.drabenix.xquery.webservices.dime;

/**
 * Thic class defines the different type name formats that DIME uses to represent the type
 * of data in each DIME record.
 */
public class TypeNameFormat {

  /**
   * Type is not relevant.
   */
  public static final TypeNameFormat UNCHANGED    = new TypeNameFormat(0);

  /**
   * Type is a MIME media type.
   */
  public static final TypeNameFormat MEDIA_TYPE   = new TypeNameFormat(1);

  /**
   * Type is an absolute URI.
   */
  public static final TypeNameFormat ABSOLUTE_URI = new TypeNameFormat(2);

  /**
   * Type construct is occurring outside the scope of this specification.
   */
  public static final TypeNameFormat UNKNOWN      = new TypeNameFormat(3);

  /**
   * This record has no type.
   */
  public static final TypeNameFormat NONE         = new TypeNameFormat(4);

  /**
   * The 4-bit type name format value carried in the record header.
   */
  private int m_value;

  private TypeNameFormat(int value) {
    m_value = value;
  }

  /**
   * Gets a TypeNameFormat object.
   *
   * @param value the integer value of the TypeNameFormat object.
   * @return the TypeNameFormat object.
   */
  public static TypeNameFormat get(int value) {
    assert (value <= 4) && (value >= 0) :
      "TypeNameFormat::get(): invalid value.";

    // Returns a new instance rather than one of the constants, so compare with equals(), not ==.
    return new TypeNameFormat(value);
  }

  /**
   * Indicates whether this TypeNameFormat is a Unchanged.
   *
   * @return <code>true</code> if this TypeNameFormat is a Unchanged.
   */
  public boolean isUnchanged() {

    return m_value == 0;
  }

  /**
   * Indicates whether this TypeNameFormat is a Media Type.
   *
   * @return <code>true</code> if this TypeNameFormat is a Media Type.
   */
  public boolean isMediaType() {

    return m_value == 1;
  }

  /**
   * Indicates whether this TypeNameFormat is an absolute URI.
   *
   * @return <code>true</code> if this TypeNameFormat is an absolute URI.
   */
  public boolean isAbsoluteURI() {

    return m_value == 2;
  }

  /**
   * Indicates whether this TypeNameFormat is unknown.
   *
   * @return <code>true</code> if this TypeNameFormat is unknown.
   */
  public boolean isUnknown() {

    return m_value == 3;
  }

  /**
   * Indicates whether this TypeNameFormat is none.
   *
   * @return <code>true</code> if this TypeNameFormat is none.
   */
  public boolean isNone() {

    return m_value == 4;
  }

  public boolean equals(Object o) {
    // Equality and hash code depend only on the value, so instances from get() match the
    // constants.
    return o instanceof TypeNameFormat ? ((TypeNameFormat)o).m_value == m_value :
                                         false;
  }

  public int hashCode() {
    return m_value;
  }

  /**
   * Retrieves the integer value associated with this Type Name Format.
   *
   * @return the integer value.
   */
  public int getIntValue() {

    return m_value;
  }

  /**
   * Retrieves the String associated with this TypeNameFomat.
   *
   * @return the string value.
   */
  public String toString(){
    switch (m_value) {
    case 0 :
      return "unchanged";
    case 1:
      return "media-type";
    case 2:
      return "absolute-uri";
    case 3:
      return "unknown";
    case 4:
      return "none";
    }
    // Reached only for values outside 0 to 4, which get() rejects when assertions are on.
    return "";
  }

}
