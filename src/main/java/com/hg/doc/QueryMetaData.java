/*
 * Answers JDBC metadata requests for a QueryConnection. getTables sends one fixed query for
 * INFORMATION_SCHEMA.TABLES through the connection. It then filters the rows locally by catalog,
 * by JDBC search patterns through matches, and by type list, and returns them as an in-memory
 * RowSet wrapped in a ResultSetWrapper. Apart from getConnection, getTables and the two driver
 * version getters, which return 0, every method throws SQLFeatureNotSupportedException. Callers
 * probing capabilities must therefore expect that exception rather than an answer of false.
 */
package com.hg.doc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.jdbc.ResultSetWrapper;

import java.sql.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Metadata of a QueryConnection. The table list is read through the connection's remote query;
 * what a query-only connection cannot tell throws SQLFeatureNotSupportedException.
 */
public class QueryMetaData implements DatabaseMetaData {

	/**
	 * The connection this metadata belongs to; getTables runs its query through it, and
	 * getConnection returns it.
	 */
	private QueryConnection conn;

	public QueryMetaData(QueryConnection conn) {
		this.conn = conn;
	}

	public Connection getConnection() throws SQLException {
		// Returns the QueryConnection itself, so metadata queries and the caller's statements go
		// through the same connection.
		return conn;
	}

	/**
	 * The tables of the server-side connection from its INFORMATION_SCHEMA.TABLES. The remote query
	 * takes no parameters, so catalog, patterns and types narrow the rows here; a "BASE TABLE" is
	 * reported as "TABLE".
	 */
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		// The query has no WHERE clause, so every table the server lists comes back and the
		// filters below run on the client. Rows are sorted by type, catalog, schema and name.
		ResultSet rs = conn.executeQuery("SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES"
			+ " ORDER BY TABLE_TYPE, TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME");
		// The five columns carry the JDBC getTables names. No value is set into REMARKS.
		ArrayList fields = new ArrayList();
		fields.add(new Field("TABLE_CAT"));
		fields.add(new Field("TABLE_SCHEM"));
		fields.add(new Field("TABLE_NAME"));
		fields.add(new Field("TABLE_TYPE"));
		fields.add(new Field("REMARKS"));
		RowSet tables = new RowSet(fields);
		// A null types array accepts every type. contains compares exactly and by case, so
		// {"TABLE"} matches renamed base tables but not "table".
		List typeList = types == null ? null : Arrays.asList(types);
		// The try/finally closes the remote result even when reading a row throws. Rows copied up
		// to that point are then lost with the exception.
		try {
		while (rs.next()) {
			Object cat = rs.getObject(1);
			Object schema = rs.getObject(2);
			Object name = rs.getObject(3);
			// BASE TABLE is renamed before filtering, so a caller asking for type TABLE finds base
			// tables. Other types, such as VIEW, pass through unchanged.
			Object type = "BASE TABLE".equals(rs.getObject(4)) ? "TABLE" : rs.getObject(4);
			// catalog is compared exactly, and null skips the test. Schema and name go through
			// search patterns, and a row whose schema is null fails any non-null schema pattern.
			if ((catalog == null || catalog.equals(cat)) && matches(schemaPattern, schema) && matches(tableNamePattern, name)
				&& (typeList == null || typeList.contains(type))) {
				// Columns are set by index in the order the fields were added; index 4, REMARKS,
				// is left untouched.
				Row row = tables.add();
				row.set(0, cat);
				row.set(1, schema);
				row.set(2, name);
				row.set(3, type);
			}
		}
		} finally {
			rs.close();
		}
		// The caller gets a ResultSet over the copied rows, separate from the remote result closed
		// above.
		return new ResultSetWrapper(tables);
	}

	/** A JDBC search pattern: % any text, _ any one character; null matches everything. */
	private static boolean matches(String pattern, Object value) {
		// A null pattern skips the test, so even a null value passes.
		if (pattern == null) {
			return true;
		}
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			// Each character becomes a piece of the regex: % becomes .*, _ becomes ., and anything
			// else is quoted, so A_B% becomes quoted A, then ., then quoted B, then .*. There is
			// no escape character, so % and _ are always wildcards.
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		// String.matches must match the whole value and is case-sensitive. A null value fails
		// every non-null pattern.
		return value != null && value.toString().matches(regex.toString());
	}

	/**
	 * From here on, capability questions throw instead of returning false, so a caller that reads
	 * the exception as "no" must catch SQLException.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean allTablesAreSelectable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Change detection is not reported for any result set type; the type argument is ignored.
	 */
	public boolean deletesAreDetected(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Type attributes are not served, and neither are UDTs or super types below.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getCatalogSeparator() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getCatalogTerm() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Catalog names appear only in getTables rows; there is no separate catalog list.
	 */
	public ResultSet getCatalogs() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Column listings throw rather than returning an empty result, so tools that browse columns
	 * after getTables must handle the exception.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Database version numbers are not read from the server; getTables is the only method here
	 * that queries it.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The product name and version are not known here, so code that picks an SQL dialect by
	 * product name gets an exception.
	 */
	public String getDatabaseProductName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getDatabaseProductVersion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The driver version getters declare no SQLException and return 0 instead of throwing, so code
	 * that reads only these two numbers works.
	 */
	public int getDriverMajorVersion() {
		return 0;
	}

	public int getDriverMinorVersion() {
		return 0;
	}

	/**
	 * The driver name and version text throw, unlike the two numeric getters above.
	 */
	public String getDriverName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getDriverVersion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Key relationships (exported, imported, cross-reference) are not served, so foreign-key
	 * browsing is unavailable.
	 */
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getExtraNameCharacters() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Callers that build SQL text cannot learn the quote character here and must handle the
	 * exception.
	 */
	public String getIdentifierQuoteString() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Index metadata is not served; the unique and approximate flags are ignored.
	 */
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The JDBC version numbers also throw, unlike the driver version numbers.
	 */
	public int getJDBCMajorVersion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getJDBCMinorVersion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * No size limit is reported. Instead of returning 0 for "no limit", each of these getters
	 * throws.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxCatalogNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxCharLiteralLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxColumnNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxColumnsInIndex() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxColumnsInSelect() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxColumnsInTable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The connection limit is unknown here as well.
	 */
	public int getMaxConnections() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxCursorNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxIndexLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxProcedureNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxRowSize() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxSchemaNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxStatementLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxStatements() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxTableNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxTablesInSelect() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getMaxUserNameLength() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getNumericFunctions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Primary keys are not served, so tools that need row identity cannot learn it from this
	 * metadata.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getProcedureTerm() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Procedures and functions are not listed, and neither are their columns.
	 */
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getResultSetHoldability() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Keyword and function lists are not provided.
	 */
	public String getSQLKeywords() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public int getSQLStateType() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getSchemaTerm() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Schema names appear only in getTables rows; both getSchemas overloads throw.
	 */
	public ResultSet getSchemas() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * getTables takes no escape character either: matches treats % and _ as wildcards throughout.
	 */
	public String getSearchStringEscape() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getStringFunctions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getSystemFunctions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The types getTables can return are not listed here: TABLE after renaming, and whatever else
	 * the server's TABLE_TYPE holds.
	 */
	public ResultSet getTableTypes() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getTimeDateFunctions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getTypeInfo() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The URL and user name of the connection are not exposed through this metadata.
	 */
	public String getURL() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public String getUserName() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean isCatalogAtStart() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Whether the connection is read-only is not reported.
	 */
	public boolean isReadOnly() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Wrapper checks throw instead of returning false, so code cannot test this class before
	 * calling unwrap, which throws too.
	 */
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * None of the four null ordering questions is answered.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean nullsAreSortedLow() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Visibility of other transactions' changes and of the connection's own changes is not
	 * reported for any result set type.
	 */
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Identifier case handling is not reported. Because getTables matches case-sensitively,
	 * pattern arguments must use the case the server returns.
	 */
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * No SQL grammar level is claimed; each ANSI92 and grammar question throws.
	 */
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Batch and generated-key support are not reported.
	 */
	public boolean supportsBatchUpdates() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Query feature questions, such as aliasing, conversions and subqueries, all throw, so tools
	 * cannot tailor the SQL they generate from these answers.
	 */
	public boolean supportsColumnAliasing() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsConvert() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * The GROUP BY variants are not reported.
	 */
	public boolean supportsGroupBy() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsNamedParameters() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Outer join support is not reported at any level.
	 */
	public boolean supportsOuterJoins() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsPositionedDelete() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsResultSetType(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Savepoint support is not reported.
	 */
	public boolean supportsSavepoints() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Statement pooling and stored procedure support are not reported.
	 */
	public boolean supportsStatementPooling() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsStoredProcedures() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Transaction support and isolation levels are not reported, so callers cannot learn from here
	 * whether commit and rollback apply.
	 */
	public boolean supportsTransactions() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsUnion() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean supportsUnionAll() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * unwrap throws for every class, including this one.
	 */
	public <T> T unwrap(Class<T> type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Local file use is not reported, which completes the unsupported set.
	 */
	public boolean usesLocalFiles() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

}
