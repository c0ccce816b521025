/*
 * Empty abstract base type for the components PF_ComponentManager holds in one array.
 */
package com.brivero.firemapper.component;

public abstract class PF_Component
{

}
