/*
 * Plain holder whose fields parser classes in the package read and write directly.
 */
package unity.parser;

/**
 * An identifier found in a parse tree, with its node and the alias that renames it, if any.
 */
class ParsedIdentifier
{

	String		name;

	SimpleNode	parseNode;

	String		aliasName;

}
