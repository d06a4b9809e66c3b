package com.torrazo.infrastructure.devices;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class is used for building row of a query based on what kind of information
 * is needed to be retrieved. e.g., if one wants to get the table and column of a
 * table with a logical name that has a where clause, it needs to join some tables
 * for this purpose.
 */
class SQLQueryBuilder {
	// Fields regarding a single request from user. A user uses this class only once,
	// so the fields do not need to be reinitialized.
	private String		property				= null;

	/**
	 * Also the column name returned to the runner by columnSelected.
	 */
	private String		targetColumn			= null;
	private String		targetTable				= null;
	private Boolean		distinct				= false;
	/**
	 * Skips the joins across entities, traits and aliases, which leaves only the compatible-part
	 * join possible.
	 */
	private Boolean		bypass_join_to_entity_table = false;

	private String		conditionValue			= null;
	/**
	 * When set, an IN list is used and conditionValue and conditionOperation are ignored.
	 */
	private Collection<String>	conditionValues			= null;
	private String		conditionColumn			= null;
	private String		conditionTable			= null;
	private IDeviceDB.Comparator	conditionOperation;
	/**
	 * Added as an AND clause only when a condition is also given, because an AND with no WHERE
	 * would be invalid.
	 */
	private Collection<String>	filterEntities			= null;

	// Fields to keep track of the activity while the query string is built.
	// Because we may join a few tables to construct the desired query, we
	// need to save what table is the last one we used so we can continue linking
	// from that table.
	List<String> tablesJoined		= new ArrayList<String>();

	// Last table joined while building the query
	String lastTableJoined;

	/**
	 * Lists every distinct value of a property with no condition, so no entity table is needed.
	 */
	public SQLQueryBuilder(String prop) {
		// Get distinct entries for queries about what kinds of data is available
		// e.g., valid values for speedgrade_suffix property
		distinct = true;
		bypass_join_to_entity_table = true;
		property = prop;
		targetTable = SQLSchema.getTableNameForProperty(prop, null);
		targetColumn = SQLSchema.getColumnNameForProperty(prop);
	}

	/**
	 * No condition is set, so every name in the entity table is returned.
	 */
	public SQLQueryBuilder(IDeviceDB.EntityType type) {
		// Get entries for queries about what kinds of data is available
		// e.g., list of family names available if type is Family
		targetTable = SQLSchema.getTableNameForEntity(type);
		targetColumn = SQLSchema.getColumnNameForEntity();
	}

	/**
	 * Builds a SQL SELECT example: SELECT part.name from part where base_device_name LIKE 'Stratix IV' 
	 * 
	 * @param target_type
	 *        the type of entity to retrieve data about
	 * @param property
	 *        the property to match
	 * @param comparator
	 *        whether to match "less than," "greater than," etc.
	 * @param target_value
	 *        the value to search for matching entities of the target type with.
	 */
	public SQLQueryBuilder(IDeviceDB.EntityType target_type, String property, IDeviceDB.Comparator comparator, String target_value) {
		targetTable = SQLSchema.getTableNameForEntity(target_type);
		targetColumn = SQLSchema.getColumnNameForEntity();

		// Double-check what we're asking for in the WHERE clause
		conditionValue = target_value;
		conditionColumn = SQLSchema.getColumnNameForProperty(property);
		// The target type lets the schema choose the right table for a trait property.
		conditionTable = SQLSchema.getTableNameForProperty(property, target_type);
		conditionOperation = comparator;
	}

	/**
	 * Builds a SQL SELECT example: SELECT part.name from part where base_device_name LIKE 'Stratix IV' AND part.name IN ("...") 
	 * 
	 * @param filterEntities
	 *        names the selected entities must be among
	 * @param target_type
	 *        the type of entity to retrieve data about
	 * @param property
	 *        the property to match
	 * @param comparator
	 *        whether to match "less than," "greater than," etc.
	 * @param target_value
	 *        the value to search for matching entities of the target type with.
	 */
	public SQLQueryBuilder(Collection<String> filterEntities, IDeviceDB.EntityType target_type, String property, IDeviceDB.Comparator comparator, String target_value) {
		targetTable = SQLSchema.getTableNameForEntity(target_type);
		targetColumn = SQLSchema.getColumnNameForEntity();

		// Double-check what we're asking for in the WHERE clause
		conditionValue = target_value;
		conditionColumn = SQLSchema.getColumnNameForProperty(property);
		conditionTable = SQLSchema.getTableNameForProperty(property, target_type);
		conditionOperation = comparator;
		
		this.filterEntities = filterEntities;
	}

	/**
	 * Builds a SQL SELECT selecting entities of wanted_type related to the
	 * entity of related_type whose name matches related_name.
	 * @param wanted_type
	 * @param related_type
	 * @param related_name
	 */
	public SQLQueryBuilder(IDeviceDB.EntityType wanted_type, IDeviceDB.EntityType related_type, String related_name) {
		targetTable = SQLSchema.getTableNameForEntity(wanted_type);
		targetColumn = SQLSchema.getColumnNameForEntity();

		// Double-check what we're asking for in the WHERE clause
		conditionValue = related_name;
		// The related entity is matched by its name column.
		conditionColumn = SQLSchema.getColumnNameForEntity();
		conditionTable = SQLSchema.getTableNameForEntity(related_type);
		conditionOperation = IDeviceDB.Comparator.EQUAL_TO;
	}

	/** 
	 * Builds a SQL SELECT example: SELECT description from family where name like 'vquazar'
	 * 
	 * @param target_type
	 *        the type of entity to retrieve data about
	 * @param target_name
	 *        the name of the entity to retrieve information from.
	 * @param property
	 *        the property to select
	 * from a list of returned values.
	 */
	public SQLQueryBuilder(IDeviceDB.EntityType target_type, String target_name, String property ) {
		// Need to convert the friendly name of a column to the database column
		// name and possibly to a table name (for traits).
		this.property = property;
		targetTable = SQLSchema.getTableNameForProperty(property, target_type);
		targetColumn = SQLSchema.getColumnNameForProperty(property);

		// Double-check what we're asking for in the WHERE clause
		conditionValue = target_name;
		conditionColumn = SQLSchema.getColumnNameForEntity();
		conditionTable = SQLSchema.getTableNameForEntity(target_type);
		conditionOperation = IDeviceDB.Comparator.EQUAL_TO;
	}

	/**
	 * Builds a SQL SELECT of the distinct values of a property for the named entities.
	 * 
	 * @param target_type
	 *        the type of entity to retrieve data about
	 * @param property
	 *        the property to select from the list of returned values.
	 * @param target_names
	 *        list of strings
	 */
	public SQLQueryBuilder(IDeviceDB.EntityType target_type, Collection<String> target_names, String property) {
		this.property = property;
		targetTable = SQLSchema.getTableNameForProperty(property, target_type);
		targetColumn = SQLSchema.getColumnNameForProperty(property);

		// Double-check what we're asking for in the WHERE clause
		conditionValue = null;
		distinct = true;
		conditionValues = target_names;
		conditionColumn = SQLSchema.getColumnNameForEntity();
		conditionTable = SQLSchema.getTableNameForEntity(target_type);
		conditionOperation = IDeviceDB.Comparator.EQUAL_TO;
	}

	public String columnSelected() {
		return targetColumn;
	}

	/**
	 * Call only once per builder, because tablesJoined and lastTableJoined build up and a second
	 * call would skip joins.
	 */
	public String getSQL() {
		StringBuilder query = new StringBuilder();
		if (distinct) {
			// The column is qualified by its table, since joins can bring in columns with the same
			// name.
			query.append("SELECT DISTINCT " + this.targetTable + "." + this.targetColumn + " ");
		} else {
			query.append("SELECT " + this.targetTable + "." + this.targetColumn + " ");
		}
		query.append("FROM " + this.targetTable + " ");
		// Start from table containing desired information.
		lastTableJoined = targetTable;
		tablesJoined.add(lastTableJoined);
		query.append(getJoinClause());
		query.append(getWhereClause());
		return query.toString();
	}

	private String getJoinClause() {
		// Want to join tables, if applicable.
		String query = "";
		// The compatible-part join comes first because the joins after it start from
		// part_compatibility.
		query = query + getCompatiblePartsJoin();
		if (bypass_join_to_entity_table) {
			// Only compatible_part needs the join to given_part; other distinct property lists
			// read one table only.
			if ("compatible_part".equals(this.property)) {
				query = query + getJoinToEntity();
			}
		} else {
			// Trait and alias tables must first be joined to their entity before moving across the
			// hierarchy.
			if (!SQLSchema.isEntity(lastTableJoined)) {
				query = query + getJoinToEntity();
			}
			query = query + getJoinAcrossEntities();
			query = query + getJoinClauseForTraits();
			query = query + getJoinClauseForAliases();
		}
		return query;
	}

	// Special join needed to work with compatible parts requests
	private String getCompatiblePartsJoin() {
		StringBuilder query = new StringBuilder();
		if ("compatible_part".equals(property)) {
			query.append("JOIN part_compatibility ");
			// This refers to given_part before it is joined here; the alias is defined only later
			// by getJoinToEntity.
			query.append("ON part_compatibility.compatible_part_id = part.id ");
			query.append("AND part_compatibility.part_id = given_part.id ");
			lastTableJoined = "part_compatibility";
			tablesJoined.add(lastTableJoined);
		}
		return query.toString();
	}

	private String getJoinToEntity() {
		StringBuilder query = new StringBuilder();
		if ("family_alias".equals(lastTableJoined)) {
			query.append("JOIN family ON family.id = family_alias.family_id ");
			lastTableJoined = "family";
			tablesJoined.add(lastTableJoined);
		} else if ("trait".equals(lastTableJoined)) {
			// The trait links to the condition entity through its junction table, named after that
			// entity plus "_trait".
			final String tableToJoin = conditionTable;
			query.append("JOIN "+tableToJoin+"_trait ON "+tableToJoin+"_trait.trait_id = trait.id ");
			query.append("JOIN "+tableToJoin+" ON "+tableToJoin+".id = "+tableToJoin+"_trait."+tableToJoin+"_id ");
			lastTableJoined = tableToJoin;
			// The junction table is recorded so getJoinClauseForTraits does not join it a second
			// time.
			tablesJoined.add(lastTableJoined+"_trait");
			tablesJoined.add(lastTableJoined);
		} 
		// Special: some junction table entries are  direct requests. As such, they
		// do not hit any of the special-cases above so we need to explicitly handle
		// them here.
		else if ("part_compatibility".equals(lastTableJoined)) {
			query.append("JOIN part AS given_part ON given_part.id = part_compatibility.part_id ");
			lastTableJoined = "given_part";
			tablesJoined.add(lastTableJoined);
			// The condition is moved onto the given_part alias so the WHERE clause filters on the
			// part being compared.
			conditionTable = "given_part";
		}
		return query.toString();
	}

	private String getJoinAcrossEntities() {
		String query = "";
		// No join is needed when the condition already lives in the current table.
		if (conditionTable != null && conditionTable.equals(lastTableJoined)) {
			return query;
		}
		StringBuilder joins = new StringBuilder();
		// Order from child to parent, and each child has a parent_id column, for example
		// part.die_id.
		List<String> hierarchy = Arrays.asList("part", "die", "family");
		int firstTable = hierarchy.indexOf(lastTableJoined);
		int desiredTable = hierarchy.indexOf(conditionTable);
		// Tables outside the hierarchy, such as trait or alias tables, are handled by other joins.
		if (firstTable < 0 || desiredTable < 0) {
			return query;
		}
		boolean left_to_right = firstTable < desiredTable;
		List<String> tables_to_join;
		if (left_to_right) {
			// For example, from part to family: indices 0 and 2 give [die, family], so part joins
			// die and then die joins family.
			tables_to_join = hierarchy.subList(firstTable + 1, desiredTable + 1);
		} else {
			// subList is a view of the Arrays.asList list; reversing it reorders only that view
			// and stays within the fixed size.
			tables_to_join = hierarchy.subList(desiredTable, firstTable);
			Collections.reverse(tables_to_join);
		}
		for (String table : tables_to_join) {
			if (left_to_right) {
				// Going up, the child holds the parent id: JOIN die ON die.id = part.die_id.
				joins.append("JOIN " + table + " ON " + table + ".id = " + lastTableJoined + "." + table + "_id ");
			} else {
				// Going down, the child holds the parent id: JOIN part ON die.id = part.die_id.
				joins.append("JOIN " + table + " ON " + lastTableJoined + ".id = " + table + "." + lastTableJoined + "_id ");
			}
			lastTableJoined = table;
			tablesJoined.add(lastTableJoined);
		}
		query = joins.toString();
		return query;
	}

	/*
	 * See notes in getWhereClause about traits.
	 */
	private String getJoinClauseForTraits() {
		String query = "";
		if ("trait".equals(targetTable) || "trait".equals(conditionTable)) {
			String entity = targetTable;
			if ("trait".equals(targetTable)) {
				entity = conditionTable;
			}
			String traitsTable = entity + "_trait";
			// Stops here if getJoinToEntity already brought in the trait tables.
			if (tablesJoined.contains(traitsTable) || tablesJoined.contains("trait")) {
				return query;
			}
			query = "JOIN " + traitsTable + " ON " + traitsTable + "." + entity + "_id = " + entity + ".id ";
			query += "JOIN trait ON trait.id = " + traitsTable + ".trait_id ";
			lastTableJoined = entity;
			tablesJoined.add("trait");
			tablesJoined.add(traitsTable);
		}
		return query;
	}

	private String getJoinClauseForAliases() {
		String query = "";
		if ("family_alias".equals(targetTable) || "family_alias".equals(conditionTable)) {
			String entityTable = targetTable;
			if ("family_alias".equals(targetTable)) {
				entityTable = conditionTable;
			}
			// Aliases are joined only from the family table, and only once.
			if ("family".equals(entityTable) && !tablesJoined.contains("family_alias")) {
				query = "JOIN family_alias ON family_alias.family_id = family.id ";
				tablesJoined.add("family_alias");
				lastTableJoined = entityTable;
			}
		}
		return query;
	}

	/*
	 * Note regarding traits. Since we know that a trait table here will only have a
	 * trait name, we can just ignore the trait table if no trait name is
	 * provided and check whether the raw trait table is joined to the desired
	 * entity. If it is then we must have a trait assigned to that entity.
	 */
	private String getWhereClause() {
		StringBuilder query = new StringBuilder();
		// No WHERE at all when there is no condition, so the filter list is dropped too.
		if (conditionValue != null || conditionValues != null) {
			// Use a "WHERE table.column operation 'value'" predicate for comparing
			// conditionValue as a property of the conditionTable.
			if (conditionValues != null) {
				query.append("WHERE " + conditionTable + "." + conditionColumn + " IN " + sqlList(conditionValues) + " ");
			} else {
				switch (conditionOperation) {
				case EQUAL_TO:
					// LIKE in SQLite is case-insensitive for ASCII, and % or _ in the value act as
					// wildcards. Single quotes are doubled.
					query.append("WHERE " + conditionTable + "." + conditionColumn + " LIKE '" + conditionValue.replace("'", "''") + "' ");
					break;

				case NOT_EQUAL_TO:
					// Unlike EQUAL_TO, this is an exact, case-sensitive comparison.
					query.append("WHERE " + conditionTable + "." + conditionColumn + " <> '" + conditionValue.replace("'", "''") + "' ");
					break;

				case GREATER_THAN:
					query.append("WHERE " + conditionTable + "." + conditionColumn + " > " + sqlComparisonValue(conditionValue) + " ");
					break;

				case LESS_THAN:
					query.append("WHERE " + conditionTable + "." + conditionColumn + " < " + sqlComparisonValue(conditionValue) + " ");
					break;

				// A null comparator would throw on the switch before this is reached.
				default:
					break;
				}
			}

			if (filterEntities != null) {
				query.append("AND " + targetTable + "." + targetColumn + " IN " + sqlList(filterEntities) + " ");
			}
		}

		return query.toString();
	}

	// Numbers are written as numeric literals, anything else as a quoted string literal
	private String sqlComparisonValue(String value) {
		try {
			// Any value BigDecimal parses, such as "1e3" or "-2.5", is written without quotes.
			new BigDecimal(value);
			return value;
		} catch (NumberFormatException e) {
			return "'" + value.replace("'", "''") + "'";
		}
	}

	private String sqlList(Collection<String> target_names) {
		boolean elementsExist = false;
		StringBuilder retval = new StringBuilder();
		retval.append("(");
		for (String item : target_names) {
			elementsExist = true;
			// Double embedded quotes so a name cannot end the literal
			retval.append("'" + String.valueOf(item).replace("'", "''") + "',");
		}
		// An empty collection gives "()", which SQLite accepts as an empty set that matches
		// nothing.
		if (elementsExist) {
			retval.deleteCharAt(retval.lastIndexOf(","));
		}
		retval.append(")");
		return retval.toString();
	}
}
