/* Stand-in for NetWeaver's XML parser INamespaceHandler (host interface): the prefixes in scope of a reader. */
package com.sap.engine.lib.xml.parser.handlers;

import com.sap.engine.lib.xml.parser.helpers.CharArray;

public interface INamespaceHandler {
    void add(CharArray prefix, CharArray namespace);
}
