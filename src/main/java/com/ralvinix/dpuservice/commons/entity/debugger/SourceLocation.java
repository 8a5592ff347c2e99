/*
 * File id and line number that the service maps an instruction address to.
 */
package com.ralvinix.dpuservice.commons.entity.debugger;

public record SourceLocation(int fileId, int lineNumber) {
}
