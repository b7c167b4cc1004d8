/**
 * Treats unannotated types in this package as non-null by default.
 */
@NullMarked
package net.calsaren.modshade.task;

import org.jspecify.annotations.NullMarked;
