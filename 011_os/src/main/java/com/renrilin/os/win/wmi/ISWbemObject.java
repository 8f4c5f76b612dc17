/*
 * Java binding of a COM automation object interface covering save, delete, instance and subclass
 * enumeration, associators, references, method execution, cloning, text export, spawning and
 * comparison, plus accessors for qualifiers, properties, methods, derivation, path and security.
 * Seven operations come both as a synchronous call and as an Async_ call that returns void and
 * takes a sink first and an async context last. Optional object arguments are typed IDispatch and
 * have array-typed overloads; no overload uses an array in more than one position, so a caller can
 * pass only one slot as an array.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

/**
 * ISWbemObject Interface 76A6415A-CB41-11D1-8B02-00600806D9B6
 */
public interface ISWbemObject extends IDispatch
{
	/**
	 * Braced form of the identifier in the type comment; as a field of an interface it is
	 * implicitly public, static and final.
	 */
	public final String INTERFACE_IDENTIFIER = "{76A6415A-CB41-11D1-8B02-00600806D9B6}";

	/**
	 * Synchronous save; the result is an ISWbemObjectPath and the IDispatch argument is the named
	 * value set.
	 */
	public ISWbemObjectPath put_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public ISWbemObjectPath put_(Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	/**
	 * Asynchronous counterpart of put_: with a void return the caller gets no path back, and the
	 * three overloads that follow each turn exactly one of the three IDispatch arguments into an
	 * array.
	 */
	public void putAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void putAsync_(IDispatch[] objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void putAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void putAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

	/**
	 * Both delete_ forms return nothing, so failure shows up only as a ComException.
	 */
	public void delete_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public void delete_(Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	/**
	 * Argument order matches putAsync_: sink, flags, named value set, context, with the same
	 * one-array-per-overload pattern.
	 */
	public void deleteAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void deleteAsync_(IDispatch[] objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void deleteAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void deleteAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

	/**
	 * The matches come back as an ISWbemObjectSet, which can then be counted or read by path or
	 * index.
	 */
	public ISWbemObjectSet instances_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public ISWbemObjectSet instances_(Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	/**
	 * Async form of instances_; no set is returned, and the four overloads differ only in which
	 * IDispatch argument is an array.
	 */
	public void instancesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void instancesAsync_(IDispatch[] objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void instancesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void instancesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

	/**
	 * Same shape as instances_, yielding a set of subclasses; both take only flags and a named
	 * value set.
	 */
	public ISWbemObjectSet subclasses_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public ISWbemObjectSet subclasses_(Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	public void subclassesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void subclassesAsync_(IDispatch[] objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void subclassesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void subclassesAsync_(IDispatch objWbemSink, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

	/**
	 * Eight filters precede the flags: four class and role strings, two VariantBool switches and
	 * two qualifier strings; Java has no optional parameters, so every one must be supplied
	 * positionally.
	 */
	public ISWbemObjectSet associators_(BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier,
			BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public ISWbemObjectSet associators_(BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier,
			BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	/**
	 * The sink comes first and the async context last around the same eight filters, flags and
	 * named value set, twelve arguments in all.
	 */
	public void associatorsAsync_(IDispatch objWbemSink, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
			BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void associatorsAsync_(IDispatch[] objWbemSink, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
			BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void associatorsAsync_(IDispatch objWbemSink, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
			BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void associatorsAsync_(IDispatch objWbemSink, BStr strAssocClass, BStr strResultClass, BStr strResultRole, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly,
			BStr strRequiredQualifier, BStr strRequiredAssocQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

	/**
	 * Narrower than associators_: five filters (result class, role, two VariantBool switches, one
	 * qualifier) before flags and named value set.
	 */
	public ISWbemObjectSet references_(BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags, IDispatch objWbemNamedValueSet)
			throws ComException;

	public ISWbemObjectSet references_(BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags, IDispatch[] objWbemNamedValueSet)
			throws ComException;

	/**
	 * Sink, the same five filters, flags, named value set and context: nine arguments.
	 */
	public void referencesAsync_(IDispatch objWbemSink, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
			IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void referencesAsync_(IDispatch[] objWbemSink, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
			IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void referencesAsync_(IDispatch objWbemSink, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
			IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void referencesAsync_(IDispatch objWbemSink, BStr strResultClass, BStr strRole, VariantBool bClassesOnly, VariantBool bSchemaOnly, BStr strRequiredQualifier, Int32 iFlags,
			IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext) throws ComException;

	/**
	 * Calls the method named by strMethodName with in-parameters passed as an IDispatch and
	 * returns an ISWbemObject; the next two overloads put either the in-parameters or the named
	 * value set in array form.
	 */
	public ISWbemObject execMethod_(BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public ISWbemObject execMethod_(BStr strMethodName, IDispatch[] objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

	public ISWbemObject execMethod_(BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch[] objWbemNamedValueSet) throws ComException;

	/**
	 * Five overloads follow this shape: the plain one and one each with the sink, in-parameters,
	 * named value set or context as an array.
	 */
	public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

	public void execMethodAsync_(IDispatch[] objWbemSink, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext)
			throws ComException;

	public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, IDispatch[] objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext)
			throws ComException;

	public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch[] objWbemNamedValueSet, IDispatch objWbemAsyncContext)
			throws ComException;

	public void execMethodAsync_(IDispatch objWbemSink, BStr strMethodName, IDispatch objWbemInParameters, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch[] objWbemAsyncContext)
			throws ComException;

	/**
	 * Takes no flags, unlike spawnDerivedClass_ and spawnInstance_, which also return
	 * ISWbemObject.
	 */
	public ISWbemObject clone_() throws ComException;

	/**
	 * Text comes back as a BStr chosen only by iFlags; ISWbemObjectEx adds getText_ with an
	 * explicit format.
	 */
	public BStr getObjectText_(Int32 iFlags) throws ComException;

	/**
	 * Both spawn calls take only iFlags and return an ISWbemObject, so further setup goes through
	 * calls on the returned object such as getProperties_ and put_.
	 */
	public ISWbemObject spawnDerivedClass_(Int32 iFlags) throws ComException;

	public ISWbemObject spawnInstance_(Int32 iFlags) throws ComException;

	/**
	 * The result is a VariantBool, a COM boolean wrapper rather than a Java boolean or an
	 * ordering; the next overload takes the other object as an array.
	 */
	public VariantBool compareTo_(IDispatch objWbemObject, Int32 iFlags) throws ComException;

	public VariantBool compareTo_(IDispatch[] objWbemObject, Int32 iFlags) throws ComException;

	// Properties

	public ISWbemQualifierSet getQualifiers_() throws ComException;

	/**
	 * getProperties_ and getMethods_ return collections with name lookup, counting and
	 * enumeration, as declared in ISWbemPropertySet and ISWbemMethodSet.
	 */
	public ISWbemPropertySet getProperties_() throws ComException;

	public ISWbemMethodSet getMethods_() throws ComException;

	/**
	 * Typed only as Variant, so this signature does not fix what the value holds.
	 */
	public Variant getDerivation_() throws ComException;

	public ISWbemObjectPath getPath_() throws ComException;

	/**
	 * The same security accessor is declared on the locator, event source and object set
	 * interfaces.
	 */
	public ISWbemSecurity getSecurity_() throws ComException;

}
