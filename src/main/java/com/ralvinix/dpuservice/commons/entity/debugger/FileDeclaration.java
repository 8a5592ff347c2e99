/*
 * File id and line at which a Type is declared.
 */
package com.ralvinix.dpuservice.commons.entity.debugger;

public record FileDeclaration(int file, int line) {
}
