package net.calsaren.modshade;

/** Moves the classes of {@code fromPackage} and its subpackages under {@code toPackage}; both are dotted names. */
public record RelocationRule(String fromPackage, String toPackage) {
}
