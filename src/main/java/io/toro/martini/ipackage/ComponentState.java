/*
 * The two states that a package component reports through getState.
 */
package io.toro.martini.ipackage;

public enum ComponentState
{
    STARTED,
    STOPPED
}
