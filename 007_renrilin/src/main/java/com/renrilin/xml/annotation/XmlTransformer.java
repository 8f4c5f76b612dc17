package com.renrilin.xml.annotation;

import com.renrilin.xml.IXmlTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the transformer that writes and reads a config item's value as XML.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlTransformer {
	Class<? extends IXmlTransformer> value();
}
