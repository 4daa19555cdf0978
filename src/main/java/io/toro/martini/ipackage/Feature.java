package io.toro.martini.ipackage;

/**
 * Functionality that a package offers to its users, kept by the package under its class
 */
public interface Feature
{
}
