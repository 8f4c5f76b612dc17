package com.renrilin.config;

/**
 * A group of config items: its public fields annotated with ConfigId (items and nested components)
 * or ConfigSetId (sets) are written to and read from XML.
 */
public interface IConfigComponent {
}
