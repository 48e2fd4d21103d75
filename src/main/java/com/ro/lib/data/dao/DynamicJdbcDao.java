/*
 * Builds and runs paged JPA criteria queries over one entity class at a time, from dotted field
 * names and query-element objects (fields, filters, groups, orders). A caller first calls
 * setEntityClazz, which opens a new entity manager, creates a fresh criteria query and root, and
 * clears all collected state. Each add call then turns its element into a criteria expression
 * through selectFieldToExpression, which resolves names with fieldToPath; that method caches every
 * path prefix and the joins it creates, so later names reuse them. performSelect assembles the
 * select list, WHERE, GROUP BY, HAVING and ORDER BY, runs one page, stores the matching-row total
 * for performCount, and closes the entity manager.
 */
package com.ro.lib.data.dao;

import com.ro.lib.data.queryelement.Direction;
import com.ro.lib.data.queryelement.Filter;
import com.ro.lib.data.queryelement.Function;
import com.ro.lib.data.queryelement.Group;
import com.ro.lib.data.queryelement.Operation;
import com.ro.lib.data.queryelement.OrderBy;
import com.ro.lib.data.queryelement.SelectField;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.BasicType;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.PluralAttribute;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jpa.criteria.path.AbstractFromImpl;
import org.hibernate.jpa.criteria.path.ListAttributeJoin;
import org.hibernate.jpa.criteria.path.PluralAttributePath;
import org.hibernate.jpa.criteria.path.SingularAttributePath;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok generates getters for every field and setters for the non-final ones; the hand-written
 * setEntityClazz takes the place of the generated setter for entityClazz.
 */
@Data
public class DynamicJdbcDao {

    /**
     * Select-list expressions, passed to multiselect in this order, so their order sets the order
     * of values in each result row.
     */
    private final List<Expression> fields = new LinkedList<Expression>();
    private final List<Order> orderBy = new LinkedList<Order>();
    /**
     * GROUP BY expressions; addGroup also appends a matching entry to fields.
     */
    private final List<Expression> groupBy = new LinkedList<Expression>();
    /**
     * Predicates combined with AND into the WHERE clause.
     */
    private final List<Expression> filters = new LinkedList<Expression>();
    /**
     * Predicates combined with AND into HAVING; getFilterExpression fills it, and only for LIKE
     * filters on a function field.
     */
    private final List<Expression> having = new LinkedList<Expression>();
    /**
     * Joins keyed by the Java type of the joined path, so a later path that reaches the same type
     * reuses the first join rather than adding another.
     */
    private final Map<Class, Join> joins = new HashMap<Class, Join>();
    /**
     * Maps each dotted prefix already resolved (for example "a" and "a.b") to its path or join;
     * fieldToPath reads it first, and selectFieldToExpression looks join paths up here to attach
     * ON conditions.
     */
    private final Map<String, Path> preperedPathes = new HashMap<String, Path>();
    /**
     * When non-null, sent as the session time_zone before the query and reset to SYSTEM
     * afterwards.
     */
    private String timezone;
    private CriteriaBuilder criteriaBuilder;
    private CriteriaQuery criteriaQuery;
    private Root from;
    /**
     * Set by performSelect from FOUND_ROWS(); null until the first select has run.
     */
    private BigInteger totalCount;
    @SuppressWarnings("unchecked")
    private Class entityClazz;
    private EntityManager entityManager;
    private EntityManagerFactory entityManagerFactory;
    /**
     * Matches runs of characters that are neither '{' nor '}', splitting a LINK: template into
     * literal text and {field} segments.
     */
    private static Pattern linkPattern = Pattern.compile("[^\\{\\}]+", Pattern.DOTALL);

    /**
     * This method should be called every time for new entity.
     * <b>Call this method</b> before any further action (adding fields filters groups orders).
     * A new entity manager is created from the entity manager factory.
     *
     * @param clazzToSet related JPA entity class that dynamic queries will be executed
     */
    @SuppressWarnings("unchecked")
    public void setEntityClazz(Class clazzToSet) {
        // performSelect closes the entity manager it used, so each query starts here with a fresh
        // one from the same factory, which is kept since a closed manager no longer hands it out.
        entityManager = entityManagerFactory.createEntityManager();
        // The class must be set before the root is created, since from is built from it.
        this.entityClazz = clazzToSet;

        this.criteriaBuilder = entityManager.getCriteriaBuilder();
        this.criteriaQuery = criteriaBuilder.createQuery();
        this.from = criteriaQuery.from(entityClazz);

        fields.clear();
        orderBy.clear();
        groupBy.clear();
        filters.clear();
        having.clear();
        joins.clear();
        preperedPathes.clear();
    }

    /**
     * Keeps the factory so setEntityClazz can open new managers; builder, query and root stay null
     * until setEntityClazz is called, so it must come before any add call.
     */
    public DynamicJdbcDao(EntityManager entityManager) {
        this.entityManager = entityManager;
        this.entityManagerFactory = entityManager.getEntityManagerFactory();
    }

    public List performSelect() {
        // Default is the first page, with ten rows.
        return performSelect(0, 10);
    }

    /**
     * pageId is zero-based; the offset is pageId * pageSize, so pageId 2 with pageSize 10 returns
     * rows 20 to 29.
     */
    @SuppressWarnings({"unchecked"})
    @Transactional
    public List performSelect(int pageId, int pageSize) {
        // A resource-local transaction keeps the time-zone statement, the page query and
        // FOUND_ROWS() on one connection.
        entityManager.getTransaction().begin();

        try {
            if (getTimezone() != null) {
                // The zone is bound as a parameter and set before the page query, so the query
                // runs under the caller's zone.
                Query timeZoneQuery = entityManager.createNativeQuery("SET time_zone = ?1");
                timeZoneQuery.setParameter(1, getTimezone());
                timeZoneQuery.executeUpdate();
            }

            // Only an empty select list is filled with every @Column field; any added field turns
            // this off.
            if (fields.size() == 0) {
                // all of entity columns to query
                dynamicExpressionAdding();
            }

            CriteriaQuery select = criteriaQuery.multiselect(fields);
            // Order and group lists are passed even when empty, which leaves those clauses out.
            select.orderBy(getOrderBy());
            select.groupBy(getGroupBy());

            // Starting from conjunction() makes an empty filter list yield an always-true WHERE;
            // each filter is then ANDed on.
            Predicate predicate = getCriteriaBuilder().conjunction();

            for (Expression ex : getFilters()) {
                predicate = getCriteriaBuilder().and(predicate, ex);
            }

            select.where(predicate);

            // HAVING is only set when at least one having predicate exists.
            if (getHaving().size() > 0) {
                Predicate havingPredicate = getCriteriaBuilder().conjunction();

                for (Expression ex : getHaving()) {
                    havingPredicate = getCriteriaBuilder().and(havingPredicate, ex);
                }

                select.having(havingPredicate);
            }

            TypedQuery typedQuery = entityManager.createQuery(select);
            // Paging is applied by the JPA provider as offset and limit on the page query.
            typedQuery.setFirstResult(pageId * pageSize);
            typedQuery.setMaxResults(pageSize);
            List results = typedQuery.getResultList();

            // FOUND_ROWS() is MySQL-specific and is read right after the page query on the same
            // transaction; it gives the total of matching rows because DynamicJdbcDialect adds
            // SQL_CALC_FOUND_ROWS to that query. The result is kept for performCount.
            Query countQuery = entityManager.createNativeQuery("SELECT FOUND_ROWS()  limit 1");
            this.totalCount = (BigInteger) countQuery.getSingleResult();

            // The zone is reset before commit so the connection does not keep the caller's zone
            // after this call.
            if (getTimezone() != null) {
                Query timeZoneQuery = entityManager.createNativeQuery("SET time_zone = 'SYSTEM';");
                timeZoneQuery.executeUpdate();
            }

            entityManager.getTransaction().commit();
            return results;
        } catch (RuntimeException e) {
            // A failure rolls back, and the session time zone is set back first, since a rollback
            // keeps it on the connection.
            if (entityManager.getTransaction().isActive()) {
                if (getTimezone() != null) {
                    entityManager.createNativeQuery("SET time_zone = 'SYSTEM';").executeUpdate();
                }
                entityManager.getTransaction().rollback();
            }
            throw e;
        } finally {
            // Runs on success and failure alike; once closed, the manager cannot run another
            // select until setEntityClazz opens a new one.
            entityManager.clear();
            entityManager.close();
        }
    }

    /**
     * Returns the total stored by the latest performSelect without querying; it is null if no
     * select has run.
     */
    public BigInteger performCount() {
        return totalCount;
    }

    /**
     * add field to select collection
     *
     * @param fields
     */
    public void addFields(List<SelectField> fields) {
        for (SelectField field : fields) {
            addField(field);
        }
    }

    /**
     * add single field to select collection with given function. will call {@code addField(SelectField field)}
     *
     * @param name     field path name
     * @param function {@link Function}
     */
    public void addField(String name, Function function) {
        // Builds the SelectField with getSelectField and resolves it at once.
        addField(getSelectField(function, name));
    }

    /**
     * add single field to select collection
     *
     * @param selectField {@link SelectField}
     */
    public void addField(SelectField selectField) {
        // The expression is built now, against the current root, so the paths and joins it needs
        // are created at add time.
        this.fields.add(selectFieldToExpression(selectField));
    }

    /**
     * add filter object to filter list. filters connected with <b>AND</b> keyword on runtime between all filter list
     * @param filter {@link Filter}
     */
    public void addFilter(Filter filter) {
        // A null expression means the filter had no value, had an operation with no case, or was
        // routed into having; it is then not added.
        Expression expression = getFilterExpression(filter);
        if (expression != null)
            this.filters.add(expression);
    }

    /**
     * Returns null when the value is empty and values is null or empty, so every operation,
     * IS_NOT_NULL included, needs some value to take effect.
     */
    @SuppressWarnings("unchecked")
    private Expression getFilterExpression(Filter filter) {
        if (StringUtils.isEmpty(filter.getValue()) && (filter.getValues() == null || filter.getValues().size() == 0))
            return null;

        Predicate predicate = null;

        // Built through selectFieldToExpression, so functions, arithmetic names and joins apply to
        // the filtered field too.
        Expression fieldExpression = selectFieldToExpression(filter.getField());

        switch (filter.getOperation()) {
            case EQUAL:
                Object value = filter.getValue();
                Class clazz = fieldExpression.getJavaType();
                // Enum fields take the constant name; the primitive boolean type parses the text,
                // so any text but "true" in some case becomes false.
                if (clazz.isEnum()) {
                    value = Enum.valueOf(clazz, value.toString());
                } else if(clazz.getName().equals("boolean")){
                    value = Boolean.valueOf(value.toString());
                }

                // With DAYOFYEAR the value counts days back from today: "3" on day 10 of the year
                // gives 7, compared to the field's day of year.
                if (filter.getField().getFunction() == Function.DAYOFYEAR) {
                    LocalDate date = new LocalDate();
                    date = date.minusDays(Integer.valueOf(value.toString()));

                    value = date.dayOfYear().get();
                }
                predicate = getCriteriaBuilder().equal(fieldExpression, value);
                break;
            case LESS_THAN:
                // le and ge are inclusive, and the value is parsed as a double, so non-numeric
                // text throws NumberFormatException.
                predicate = getCriteriaBuilder().le(fieldExpression, Double.parseDouble(filter.getValue()));
                break;
            case GREATER_THAN:
                predicate = getCriteriaBuilder().ge(fieldExpression, Double.parseDouble(filter.getValue()));
                break;
            // Enum values are mapped by constant name; for primitive boolean, "true" in any case
            // or "1" is true and anything else false; other types use values as given.
            case IN:
                Class inClazz = fieldExpression.getJavaType();
                if (inClazz.isEnum()) {

                    List list = new LinkedList();
                    for (Object item : filter.getValues()) {
                        list.add(Enum.valueOf(inClazz, item.toString()));
                    }
                    predicate = fieldExpression.in(list);
                }else if(inClazz == boolean.class) {
                    List<Boolean> list = new LinkedList<Boolean>();
                    for (Object obj : filter.getValues()) {

                        list.add("true".equalsIgnoreCase(obj.toString()) || "1".equals(obj.toString()));
                    }
                    predicate = fieldExpression.in(list);
                } else {
                    predicate = fieldExpression.in(filter.getValues());
                }
                break;
            case LIKE:
                // Lower-cases both sides for a case-insensitive match; without '%' the value is
                // wrapped, so "Ab" becomes "%ab%", while "ab%" stays a prefix match.
                String val = filter.getValue().toLowerCase();
                if (val.indexOf('%') < 0) {
                    val = "%".concat(val).concat("%");
                }

                predicate = getCriteriaBuilder().like(getCriteriaBuilder().lower(fieldExpression.as(String.class)), val);
                // A function field is an aggregate, so the predicate goes to HAVING, and returning
                // null keeps addFilter from adding it to WHERE as well.
                if (filter.getField().getFunction() != null) {
                    getHaving().add(predicate);
                    return null;
                }
                break;
            case NOT_EQUAL:
                Object filterValue = filter.getValue();

                // Only enums are converted here; other types compare with the raw string.
                Class filterClazz = fieldExpression.getJavaType();
                if (filterClazz.isEnum()) {
                    filterValue = Enum.valueOf(filterClazz, filterValue.toString());
                }

                predicate = getCriteriaBuilder().notEqual(fieldExpression, filterValue);
                break;
            case IS_NOT_NULL:
                // Ignores the value, though getFilterExpression has already dropped the filter if
                // none was given.
                predicate = getCriteriaBuilder().isNotNull(fieldExpression);
                break;
            case OBJ_NOT_EQUAL:
                // The value names another field, so two columns are compared rather than a column
                // and a constant.
                predicate = getCriteriaBuilder().notEqual(fieldExpression, fieldToPath(filter.getValue()));
                break;
            default:
                // Operations without a case leave predicate null, and addFilter then drops them.
                break;
        }

        return predicate;
    }

    /**
     * add filters to the filter list. <b>Call</b> {@code addFilter(Filter filter)} on each element of list
     * @param filters {@code List<Filter>} filters
     */
    public void addFilters(List<Filter> filters) {
        for (Filter filter : filters) {
            addFilter(filter);
        }
    }

    /**
     * add expression object that will be situated WHERE near and will be connected other filters with AND keywork
     * @param ex filter expression
     */
    public void addFilterExpression(Expression ex) {
        this.filters.add(ex);
    }

    /**
     * group results by the field and add the grouped field to the selected fields
     * @param group {@link Group}
     */
    public void addGroup(Group group) {
        // Grouping also selects the grouped value; for MONTH or WEEK the group stays on that
        // function while the selected column is DATE of the same field, so grouping by MONTH(x)
        // selects DATE(x).
        Expression exp = selectFieldToExpression(group.getField());
        this.groupBy.add(exp);
        if (group.getField().getFunction() == Function.MONTH || group.getField().getFunction() == Function.WEEK) {
            SelectField field = new SelectField();
            field.setName(group.getField().getName());
            field.setFunction(Function.DATE);
            fields.add(selectFieldToExpression(field));
        } else {
            fields.add(exp);
        }
    }

    /**
     * call {@code addGroup(Group group)} on each element of list
     * @param groups {@code List<Group>} groups
     */
    public void addGroups(List<Group> groups) {
        for (Group group : groups) {
            addGroup(group);
        }
    }

    /**
     * order the result selection by field
     * @param order {@link OrderBy}
     */
    public void addOrder(OrderBy order) {
        // ASC and asc sort ascending; every other direction constant sorts descending.
        Expression exp = selectFieldToExpression(order.getField());
        switch (order.getDirection()) {
            case ASC:
            case asc:
                this.orderBy.add(criteriaBuilder.asc(exp));
                break;
            default:
                this.orderBy.add(criteriaBuilder.desc(exp));
        }
    }

    /**
     * Call {@code addOrder(OrderBy order)} for each element of list
     * @param orders {@code List<OrderBy>} orders
     */
    public void addOrders(List<OrderBy> orders) {
        for (OrderBy order : orders) {
            addOrder(order);
        }
    }

    private void dynamicExpressionAdding() {
        for (Field field : getEntityClazz().getDeclaredFields()) {
            if (field.getAnnotation(Column.class) != null)
                fields.add(from.get(field.getName()));
        }
    }

    /**
     * Works in three stages: the name is parsed into a base expression by the first form that
     * matches, the field's function is applied, then any join condition is attached as an ON
     * clause.
     */
    private Expression selectFieldToExpression(SelectField field) {


        // A LITERAL field is its name as a constant; none of the parsing below applies.
        if (field.isFunctionField() && field.getFunction() == Function.LITERAL) {
            return getCriteriaBuilder().literal(field.getName());
        }

        Expression expression = null;
        // Every "LINK:" is removed, then segments are concatenated onto an empty literal. For
        // "/item/{id}/view" the segments are "/item/", "id" and "/view"; only "id" follows '{', so
        // it becomes a path and the others literals.
        if (field.getName().startsWith("LINK:")) {
            String link = field.getName().replaceAll("LINK:", "");
            Matcher matcher = linkPattern.matcher(link);
            if (matcher.find()) {
                expression = getCriteriaBuilder().literal("");

                do {
                    String group = matcher.group();
                    if (StringUtils.isEmpty(group))
                        continue;

                    int matchIndex = matcher.start() > 0 ? matcher.start() - 1 : 0;
                    if (link.charAt(matchIndex) == '{') {
                        expression = getCriteriaBuilder().concat(expression, fieldToPath(group));
                    } else {
                        expression = getCriteriaBuilder().concat(expression, getCriteriaBuilder().literal(group));
                    }

                } while (matcher.find());
            } else {
                expression = getCriteriaBuilder().literal(link);
            }
        } else if (field.getName().indexOf("/") > 0) {
            String[] fields = field.getName().split("/");
            expression = getCriteriaBuilder().quot(fieldToPath(fields[0]), fieldToPath(fields[1]));
        } else if (field.getName().indexOf("*") > 0) {
            String[] fields = field.getName().split("\\*");
            expression = getCriteriaBuilder().prod(fieldToPath(fields[0]), fieldToPath(fields[1]));
        } else if (field.getName().indexOf("-") > 0) {
            String[] fields = field.getName().split("-");
            expression = getCriteriaBuilder().diff(fieldToPath(fields[0]), fieldToPath(fields[1]));
        } else if (field.getFunction() == Function.CONCAT) {
            String[] fields = field.getName().split(",");
            expression = getCriteriaBuilder().concat(fieldToPath(fields[0]), " ");
            expression = getCriteriaBuilder().concat(expression, fieldToPath(fields[1]));
            field.setFunction(null);
        } else if (field.getName().indexOf("=") > 0 || field.getName().indexOf("<>") > 0) {
            String[] fields = field.getName().split("=|(<>)");
            expression = fieldToPath(fields[0]);
        } else if(field.getFunction() == Function.SUM_GROUP_DISTINCT){
            // "x|key" uses x as the value; the function stage reads key as the distinct column.
            String[] fields = field.getName().split("\\|");

            expression = fieldToPath(fields[0]);

        } else if(field.getFunction() == Function.DECIMAL_SUM_GROUP_DISTINCT){
            String[] fields = field.getName().split("\\|");

            expression = fieldToPath(fields[0]);

        } else {
            // A plain dotted name such as "a.b.c" resolves directly to a path.
            expression = fieldToPath(field.getName());
        }

        if (field.isFunctionField()) {

            switch (field.getFunction()) {
                case COUNT:
                    expression = getCriteriaBuilder().count(expression);
                    break;
                case LENGTH:
                    expression = getCriteriaBuilder().length(expression);
                    break;
                case SUM:
                    expression = getCriteriaBuilder().sum(expression);
                    break;
                case MIN:
                    expression = getCriteriaBuilder().min(expression);
                    break;
                case MAX:
                    expression = getCriteriaBuilder().max(expression);
                    break;
                case AVG:
                    expression = getCriteriaBuilder().avg(expression);
                    break;
                case COUNT_VS_COUNT_DISTINCT:
                    // Adding 0f to each count before dividing gives the ratio of rows to distinct
                    // values, so 10 rows over 4 distinct values gives 2.5.
                    Expression countExp = getCriteriaBuilder().sum(getCriteriaBuilder().count(expression), 0f);
                    Expression countDistinctExp = getCriteriaBuilder().sum(getCriteriaBuilder().countDistinct(expression), 0f);

                    expression = getCriteriaBuilder().quot(countExp, countDistinctExp);

                    break;
                case ISNULL:
                    // These produce predicates, which are then selected as values.
                    expression = getCriteriaBuilder().isNull(expression);
                    break;
                case IS_NOT_NULL:
                    expression = getCriteriaBuilder().isNotNull(expression);
                    break;
                case COUNT_DISTINCT:
                    expression = getCriteriaBuilder().countDistinct(expression);
                    break;
                case ABS_SUM:
                    // Takes the absolute value of the total, so values -5 and 2 give 3.
                    expression = getCriteriaBuilder().abs(getCriteriaBuilder().sum(expression));
                    break;
                case LWR:
                    expression = getCriteriaBuilder().lower(expression);
                    break;
                case LITERAL:
                    expression = getCriteriaBuilder().literal(expression);
                    break;
                case COUNT_IF_EQUAL:
                case COUNT_IF_NOT_EQUAL:
                    String[] fields = field.getName().split("=|(<>)");

                    // The enum constant name is emitted as the function name, which
                    // DynamicJdbcDialect registers. The name must contain '=' or '<>', otherwise
                    // fields[1] is out of bounds.
                    expression = getCriteriaBuilder().function(field.getFunction().name(), field.getFunction().getReturnType(),
                            expression, getCriteriaBuilder().literal(fields[1]));
                    break;
                case COUNT_IF_NULL:
                case COUNT_IF_NOT_NULL:
                    // Called by the enum constant's name with its declared return type and the
                    // path as the only argument.
                    expression = getCriteriaBuilder().function(field.getFunction().name(), field.getFunction().getReturnType(),
                            expression);
                    break;
                case SUM_GROUP_DISTINCT:
                    // Computes AVG(x) * COUNT(DISTINCT key); key stays x unless the name has
                    // exactly two '|' parts. With x 30, 30 on key 1 and 30 on key 2, this gives 30
                    // * 2 = 60, where SUM(x) would give 90.
                    String[] distinctField = field.getName().split("\\|");

                    Expression distinctExp = expression;
                    if(distinctField.length == 2){
                        distinctExp = fieldToPath(distinctField[1]);
                    }

                    Expression<Double> avgExp = getCriteriaBuilder().avg(expression);
                    Expression<Long> countDistExp = getCriteriaBuilder().countDistinct(distinctExp);
                    Expression<?> prodExp = getCriteriaBuilder().prod(avgExp, countDistExp);

                    // CAST_PRESISION and CLEAN_PRESISION are registered by DynamicJdbcDialect. The
                    // result is typed as String.
                    Expression<?> castExp = getCriteriaBuilder().function("CAST_PRESISION", String.class, prodExp);

                    expression = getCriteriaBuilder().function("CLEAN_PRESISION", String.class, castExp);
                    break;
                case DECIMAL_SUM_GROUP_DISTINCT:
                    // Same product as SUM_GROUP_DISTINCT, but wrapped only in CAST_PRESISION.
                    String[] decimalDistinctField = field.getName().split("\\|");

                    Expression decimalDistinctExp = expression;
                    if(decimalDistinctField.length == 2){
                        decimalDistinctExp = fieldToPath(decimalDistinctField[1]);
                    }

                    Expression<Double> decimalAvgExp = getCriteriaBuilder().avg(expression);
                    Expression<Long> decimalCountDistExp = getCriteriaBuilder().countDistinct(decimalDistinctExp);
                    Expression<?> decimalProdExp = getCriteriaBuilder().prod(decimalAvgExp, decimalCountDistExp);

                    expression = getCriteriaBuilder().function("CAST_PRESISION", String.class, decimalProdExp);
                    break;
                default:

                    // Any function without its own case, MONTH for one, is called by its constant
                    // name with its declared return type.
                    expression = getCriteriaBuilder().function(field.getFunction().name(), field.getFunction().getReturnType(),
                            expression);
                    break;
            }
        }

        if (field.getJoinCondition() != null) {
            // Attaches the condition as ON to the join cached under the condition field's prefix:
            // a condition on "items.type" goes to the join for "items". The field needs at least
            // two segments, and its prefix must have resolved to a join.
            Expression joinOn = getFilterExpression(field.getJoinCondition());
            String[] lastJoin = field.getJoinCondition().getField().getName().split("\\.");
            String joinPathString = StringUtils.join(Arrays.copyOfRange(lastJoin, 0, lastJoin.length - 1), ".");
            ((Join) preperedPathes.get(joinPathString)).on(joinOn);
        }

        return expression;
    }

    /**
     * converts string filed name to hibernate criteria path
     * @param name column full name
     * @return hibernate criteria {@link Path}
     */
    public Path fieldToPath(String name) {
        // A repeated name returns the cached path, so its joins are created once per query.
        if (this.preperedPathes.containsKey(name)) {
            return preperedPathes.get(name);
        }

        Path from = this.from;
        // Tracks the join that the next join hangs from; it starts at the root.
        AbstractFromImpl joinRoot = (AbstractFromImpl) this.from;

        String[] fields = name.split("\\.");
        boolean joinRequired = false;

        String fieldWalker = null;
        for (String f : fields) {
            if (fieldWalker == null) {
                fieldWalker = f;
            } else {
                fieldWalker += "." + f;
            }

            // A cached prefix is taken as the current path and not resolved again.
            if (preperedPathes.containsKey(fieldWalker)) {
                from = preperedPathes.get(fieldWalker);
                continue;
            } else {
                from = from.get(f);
                // A collection cannot be navigated with get, so it is joined. First its parents
                // are walked up to the root entity and reversed into root-first order, and each
                // one without a join to its type is joined.
                if (from instanceof PluralAttributePath) {
                    joinRequired = true;
                    PluralAttribute pluralAttr = ((PluralAttributePath) from).getAttribute();

                    // collect the parent paths between the root entity and the collection
                    List<Path> parents = new LinkedList<Path>();
                    Path parent = from;
                    while (parent.getParentPath().getJavaType() != this.getEntityClazz()) {
                        parents.add(parent.getParentPath());
                        parent = parent.getParentPath();
                    }

                    Collections.reverse(parents);

                    for (Path p : parents) {
                        if (joins.containsKey(p.getJavaType())) {
                            joinRoot = (AbstractFromImpl) joins.get(p.getJavaType());
                            continue;
                        }

                        if (p.isCompoundSelection()) {
                            // Compound parent paths are LEFT-joined and the others INNER-joined.
                            joinRoot = (AbstractFromImpl) joinRoot.join(((SingularAttributePath) p).getAttribute(), JoinType.LEFT);
                        } else {
                            joinRoot = (AbstractFromImpl) joinRoot.join(((SingularAttributePath) p).getAttribute(), JoinType.INNER);
                        }

                        joins.put(p.getJavaType(), (Join) joinRoot);
                    }

                    // The collection is cast to ListAttribute, so only List-mapped collections
                    // work here; a LEFT join keeps rows that have no elements.
                    from = joinRoot.join((ListAttribute) pluralAttr, JoinType.LEFT);
                    joins.put(pluralAttr.getJavaType(), (Join) from);

                    joinRoot = (AbstractFromImpl) from;
                } else if (joinRequired) {
                    if (((SingularAttributePath) from).getAttribute().getType() instanceof BasicType) {
                        joinRequired = false;
                    } else {
                        if (from.getParentPath() != null && from.getParentPath() instanceof ListAttributeJoin) {
                            from = joinRoot.join(((SingularAttributePath) from).getAttribute(), JoinType.LEFT);
                        } else {
                            from = joinRoot.join(((SingularAttributePath) from).getAttribute(), JoinType.INNER);
                        }
                        joins.put(from.getJavaType(), (Join) from);
                        joinRoot = (AbstractFromImpl) from;
                    }
                }

                // Each prefix is cached, so a later "orders" or "orders.customer" returns the same
                // join.
                preperedPathes.put(fieldWalker, from);
            }

        }

        return from;
    }


    /**
     * adds between filter to the where condition
     * @param dateFilterBy
     * @param start
     * @param end
     */
    public void between(String dateFilterBy, LocalDate start, LocalDate end) {
        // LocalDate fields compare with the dates as given; any other type compares against whole
        // days, so 1 Mar to 3 Mar becomes 1 Mar 00:00:00 to 3 Mar 23:59:59.
        Expression exp = fieldToPath(dateFilterBy);
        if (exp.getJavaType() == LocalDate.class) {


            filters.add(getCriteriaBuilder().between(exp.as(exp.getJavaType()), start, end));
        } else {
            LocalDateTime startTime = new LocalDateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 0, 0, 0);
            LocalDateTime endTime = new LocalDateTime(end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 23, 59, 59);
            filters.add(getCriteriaBuilder().between(exp.as(exp.getJavaType()), startTime, endTime));
        }
    }

    /**
     * date between for coalesce select
     *
     * @param dateFilterBy
     * @param start
     * @param end
     */
    public void between(String dateFilterBy, LocalDate start, LocalDate end, boolean coalesce) {
        // With coalesce, the name is a comma-separated list and the first non-null field's value
        // is compared. The bounds are date-times over whole days, whatever the fields' types.
        if (!coalesce) {
            between(dateFilterBy, start, end);
            return;
        }

        String[] fields = dateFilterBy.split(",");
        CriteriaBuilder.Coalesce<String> coalesceList = criteriaBuilder.coalesce();
        for (String field : fields) {
            Expression exp = fieldToPath(field);
            coalesceList.value(exp);
        }

        LocalDateTime startTime = new LocalDateTime(start.getYear(), start.getMonthOfYear(), start.getDayOfMonth(), 0, 0, 0);
        LocalDateTime endTime = new LocalDateTime(end.getYear(), end.getMonthOfYear(), end.getDayOfMonth(), 23, 59, 59);

        filters.add(getCriteriaBuilder().between(coalesceList.as(LocalDateTime.class), startTime, endTime));
    }

    /**
     * Static helpers that build query elements for the add methods; the names are parsed only when
     * the elements are added.
     */
    public static SelectField getSelectField(Function function, String name) {
        SelectField field = getSelectField(name);
        field.setFunction(function);
        return field;
    }

    public static SelectField getSelectField(String name) {
        SelectField field = new SelectField();
        field.setName(name);
        return field;
    }

    public static Group getGroup(SelectField field) {
        Group group = new Group();
        group.setField(field);
        return group;
    }


    /**
     * This overload sets value, which every operation but IN reads.
     */
    public static Filter getFilter(SelectField field, Operation operation, String value) {
        Filter filter = new Filter();
        filter.setField(field);
        filter.setOperation(operation);
        filter.setValue(value);
        return filter;
    }

    /**
     * This overload sets values, which only IN reads.
     */
    public static Filter getFilter(SelectField field, Operation operation, List values) {
        Filter filter = new Filter();
        filter.setField(field);
        filter.setOperation(operation);
        filter.setValues(values);
        return filter;
    }

    /**
     * Static, with parameters, so it overloads the generated getter for the orderBy list rather
     * than replacing it.
     */
    public static OrderBy getOrderBy(SelectField field, Direction direction) {
        OrderBy order = new OrderBy();
        order.setField(field);
        order.setDirection(direction);
        return order;
    }

}
