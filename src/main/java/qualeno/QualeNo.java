/*
 * Builds an HQL select for one root entity from aliases, join types, fetch profiles, restrictions,
 * extra from-entities and orderings gathered by chained calls, and can run it on a Hibernate
 * session. Building renders the select and from, join, where and order by parts in that order from
 * these shared maps, and list binds the parameters collected during building before running the
 * query. In FULL mode the criteria are first rewritten by transform into a new instance that joins
 * the root entity a second time under fresh aliases. All setters mutate this instance and return
 * it.
 */
package qualeno;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import qualeno.expression.BindParam;
import qualeno.expression.Expression;
import qualeno.expression.Operator;
import qualeno.expression.Restriction;
import qualeno.expression.Restrictions;
import qualeno.transformers.ResultTransformer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

public class QualeNo {

    private final String rootEntityName;
    private final String rootEntityAlias;

    private ResultTransformer resultTransformer;

    private ObjectGraphLoadingMode objectGraphLoadingMode = ObjectGraphLoadingMode.CONSTRAINED;

    /**
     * Maps association path to alias, e.g. o.items to i; appendJoins and transform look it up in
     * both directions through the inverse view.
     */
    private final BiMap<String, String> aliases = HashBiMap.create();

    /**
     * Join type keyed by alias when set through createAlias, or by the plain association path when
     * set only through setFetchProfile; appendJoins reads it for every fetch profile key.
     */
    private final Map<String, JoinType> joins = Maps.newHashMap();

    /**
     * Insertion-ordered, and its keys are the joins that get rendered: each key produces one join
     * clause, and an alias or path missing here produces none even if joins or aliases mention it.
     */
    private final Map<String, FetchProfile> fetchProfiles = Maps.newLinkedHashMap();

    /**
     * Rendered in insertion order and joined by and; an expression equal to one already present is
     * not added a second time.
     */
    private final Set<Expression> restrictions = Sets.newLinkedHashSet();

    /**
     * Extra entity name to alias pairs written after the root in the from clause; within this
     * class only transform adds entries, and copy carries them over.
     */
    private final Map<String, String> fromEntities = Maps.newLinkedHashMap();

    /**
     * Path to direction in insertion order; adding a path again changes its direction but keeps
     * its position in the order by clause.
     */
    private final Map<String, Order> ordering = Maps.newLinkedHashMap();

    public static QualeNo create(final String rootEntityName, final String rootEntityAlias) {
        return new QualeNo(rootEntityName, rootEntityAlias);
    }

    public static QualeNo create(final Class<?> rootEntityClazz, final String rootEntityAlias) {
        if (rootEntityClazz == null) {
            throw new IllegalArgumentException();
        }
        // Uses the unqualified class name, so a class com.shop.Order becomes entity name Order in
        // the from clause.
        return new QualeNo(rootEntityClazz.getSimpleName(), rootEntityAlias);
    }

    private QualeNo(final String rootEntityName, final String rootEntityAlias) {
        if (rootEntityName == null) {
            throw new IllegalArgumentException();
        }
        if (rootEntityAlias == null) {
            throw new IllegalArgumentException();
        }
        this.rootEntityName = rootEntityName;
        this.rootEntityAlias = rootEntityAlias;
    }

    public QualeNo setResultTransformer(final ResultTransformer resultTransformer) {
        this.resultTransformer = resultTransformer;
        return this;
    }

    /**
     * Registers path to alias, plus the join type under the alias; calling again with the same
     * alias overwrites its join type.
     */
    public QualeNo createAlias(final String association, final String alias, final JoinType joinType) {
        if (association == null) {
            throw new IllegalArgumentException();
        }
        if (alias == null) {
            throw new IllegalArgumentException();
        }
        if (joinType == null) {
            throw new IllegalArgumentException();
        }
        // HashBiMap.put throws IllegalArgumentException if this alias is already bound to a
        // different path.
        aliases.put(association, alias);
        joins.put(alias, joinType);
        // A LAZY profile is added only when none exists, so the alias gets rendered as a join
        // without undoing an earlier setFetchProfile(alias, EAGER).
        if (!fetchProfiles.containsKey(alias)) {
            fetchProfiles.put(alias, FetchProfile.LAZY);
        }
        return this;
    }

    public QualeNo createAlias(final String association, final String alias) {
        return createAlias(association, alias, JoinType.INNER);
    }

    public QualeNo setFetchProfile(final String association, final FetchProfile fetchProfile) {
        return setFetchProfile(association, fetchProfile, JoinType.INNER);
    }

    /**
     * The association key may be an alias from createAlias or a plain path; the profile always
     * overwrites, but the join type is kept only if none was set, so createAlias("o.items", "i",
     * LEFT) followed by setFetchProfile("i", EAGER) renders left join fetch o.items i.
     */
    public QualeNo setFetchProfile(final String association, final FetchProfile fetchProfile,
            final JoinType joinType) {
        if (association == null) {
            throw new IllegalArgumentException();
        }
        if (fetchProfile == null) {
            throw new IllegalArgumentException();
        }
        if (joinType == null) {
            throw new IllegalArgumentException();
        }
        fetchProfiles.put(association, fetchProfile);
        if (!joins.containsKey(association)) {
            joins.put(association, joinType);
        }
        return this;
    }

    public QualeNo add(final Restriction restriction) {
        if (restriction == null) {
            throw new IllegalArgumentException();
        }
        restrictions.add(restriction);
        return this;
    }

    public QualeNo add(final Operator restriction) {
        if (restriction == null) {
            throw new IllegalArgumentException();
        }
        restrictions.add(restriction);
        return this;
    }

    /**
     * The HQL must be built before the bind parameters are read, because building is what fills
     * the context; the transformer of this instance is applied even in FULL mode, where the query
     * text comes from the transformed instance.
     */
    public List list(final Session session) {
        final QualeNoBuildContext qualeNoBuildContext = new QualeNoBuildContext();
        final Query query = session.createQuery(buildHQLQueryString(qualeNoBuildContext));
        for (final BindParam bindParam : qualeNoBuildContext.getBindParams()) {
            bindParam.setParameterToQuery(query);
        }
        final List result = query.list();
        if (resultTransformer != null) {
            return resultTransformer.transform(result);
        }
        return result;
    }

    public String buildHQLQueryString() {
        // A throwaway context is used, so any bind parameters gathered while rendering are
        // discarded and only the text is returned.
        return buildHQLQueryString(new QualeNoBuildContext());
    }

    private String buildHQLQueryString(final QualeNoBuildContext qualeNoBuildContext) {
        switch (objectGraphLoadingMode) {
            case CONSTRAINED:
                final StringBuilder queryBuilder = new StringBuilder();
                appendRootEntityAliasSelect(queryBuilder);
                appendJoins(queryBuilder);
                appendRestrictionsIfPossible(queryBuilder, qualeNoBuildContext);
                appendOrdering(queryBuilder);
                return queryBuilder.toString();
            case FULL:
                // transform returns an instance in the default CONSTRAINED mode, so this recursion
                // goes one level deep, and the shared context collects that instance's bind
                // parameters.
                return transform().buildHQLQueryString(qualeNoBuildContext);
            default:
                throw new UnsupportedOperationException(
                        "Can't use object graph loading mode " + objectGraphLoadingMode.name());
        }
    }

    /**
     * Example: orderings o.name ASCENDING then o.id DESCENDING give " order by o.name asc, o.id
     * desc"; nothing is appended when the map is empty.
     */
    private void appendOrdering(final StringBuilder queryBuilder) {
        if (!ordering.isEmpty()) {
            queryBuilder.append(" order by ");
            final Iterator<Map.Entry<String, Order>> iterator = ordering.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, Order> orderEntry = iterator.next();
                queryBuilder.append(orderEntry.getKey()).append(" ")
                        .append(toHQLOrderingString(orderEntry.getValue()));
                if (iterator.hasNext()) {
                    queryBuilder.append(", ");
                }
            }
        }
    }

    private String toHQLOrderingString(final Order order) {
        switch (order) {
            case ASCENDING:
                return "asc";
            case DESCENDING:
                return "desc";
            default:
                throw new UnsupportedOperationException("Unsupportet ordering type " + order.name());
        }
    }

    /**
     * Renames the root alias and every alias by adding underscores, rewrites local copies of the
     * alias, join, fetch profile and ordering maps to the new names, then merges originals and
     * renamed copies into a new instance whose from clause lists the entity twice. Example with
     * root o and alias i for o.items: the renamed side gets root o_ and alias i_ for o_.items, the
     * original joins become LAZY and the renamed ones keep their profiles.
     */
    public QualeNo transform() {
        final BiMap<String, String> aliases = HashBiMap.create(this.aliases);
        final Map<String, JoinType> joins = Maps.newHashMap(this.joins);
        final Map<String, FetchProfile> fetchProfileMap = Maps.newLinkedHashMap(fetchProfiles);
        final HashMap<String, Order> ordering = Maps.newHashMap(this.ordering);
        final String oldRootAlias = rootEntityAlias;
        // Inverse view of the local alias copy, alias to path; it is read only in the loop below,
        // before replaceAliases clears and refills that copy.
        final BiMap<String, String> aliasToPath = aliases.inverse();
        final Map<String, String> oldAliasToNewAlias = Maps.newLinkedHashMap();
        // new root alias
        final String newRootAlias = createNewAlias(oldRootAlias, aliasToPath, oldAliasToNewAlias);
        oldAliasToNewAlias.put(oldRootAlias, newRootAlias);
        // Root first, then every other alias in the inverse map's order; each new name is checked
        // against the names already handed out.
        for (final String oldAlias : aliasToPath.keySet()) {
            oldAliasToNewAlias.put(oldAlias, createNewAlias(oldAlias, aliasToPath, oldAliasToNewAlias));
        }
        // Pairs are applied one after another to the same local maps, in insertion order, so the
        // root rename rewrites path prefixes before an alias's own rename rewrites its value, e.g.
        // o.items→i becomes o_.items→i and then o_.items→i_.
        for (final Map.Entry<String, String> oldToNew : oldAliasToNewAlias.entrySet()) {
            replaceAliases(oldToNew.getKey(), oldToNew.getValue(), aliases, joins, fetchProfileMap,
                    ordering);
        }
        final QualeNo transformed = create(rootEntityName, newRootAlias);
        // Renamed entries go in first and originals after, so the query joins both the original
        // aliases and their renamed twins.
        transformed.aliases.putAll(aliases);
        transformed.aliases.putAll(this.aliases);
        transformed.joins.putAll(this.joins);
        // Renamed join types are put last and win on any key both maps share.
        transformed.joins.putAll(joins);
        transformed.ordering.putAll(this.ordering);
        // Originals keep their order; renamed paths follow in hash order because the local
        // ordering maps are hash-based.
        transformed.ordering.putAll(ordering);
        // Every original key is set to LAZY so the original joins are not fetched, while the
        // renamed keys put next keep the requested profiles, e.g. EAGER on i becomes LAZY on i and
        // EAGER on i_.
        for (final String association : fetchProfiles.keySet()) {
            transformed.fetchProfiles.put(association, FetchProfile.LAZY);
        }
        transformed.fetchProfiles.putAll(fetchProfileMap);
        // Restrictions are copied unchanged, so whatever aliases they name are the original ones;
        // the added equality ties the renamed root to the original root.
        transformed.restrictions.addAll(restrictions);
        transformed.restrictions.add(Restrictions.eq(rootEntityAlias, newRootAlias));
        // The original root is listed as an extra from-entity, giving select o_ from Order o_,
        // Order o followed by the joins.
        transformed.fromEntities.put(rootEntityName, rootEntityAlias);
        return transformed;
    }

    /**
     * Rewrites each of the four local maps for one old-to-new pair by building a replacement and
     * refilling the same map, so the caller's references stay valid for the next pair.
     */
    private void replaceAliases(
            final String oldRootAlias, final String newRootAlias,
            final BiMap<String, String> aliases, final Map<String, JoinType> joins,
            final Map<String, FetchProfile> fetchProfileMap, final Map<String, Order> ordering) {
        final BiMap<String, String> aliasMap =
                replaceAliasesInAliases(oldRootAlias, newRootAlias, aliases);
        aliases.clear();
        aliases.putAll(aliasMap);
        final Map<String, JoinType> joinTypeMap =
                replaceAliasesInJoins(oldRootAlias, newRootAlias, joins);
        joins.clear();
        joins.putAll(joinTypeMap);
        final Map<String, FetchProfile> fetchProfileMapResult =
                replaceAliasesInFetchProfiles(oldRootAlias, newRootAlias, fetchProfileMap);
        fetchProfileMap.clear();
        fetchProfileMap.putAll(fetchProfileMapResult);
        final Map<String, Order> orderingMapResult =
                replaceAliasesInOrdering(oldRootAlias, newRootAlias, ordering);
        ordering.clear();
        ordering.putAll(orderingMapResult);
    }

    /**
     * A key equal to the old alias, or starting with it plus a dot, is renamed: with o to o_,
     * o.name becomes o_.name, while oa.name does not match and is kept.
     */
    private Map<String, Order> replaceAliasesInOrdering(final String oldAlias,
            final String replacement, final Map<String, Order> ordering) {
        final Map<String, Order> result = Maps.newHashMapWithExpectedSize(ordering.size());
        for (final Map.Entry<String, Order> entry : ordering.entrySet()) {
            final String aliasKey = entry.getKey();
            // Does alias key start with alias?
            if (aliasKey.startsWith(oldAlias + ".")) {
                // Remove all before first dot and append to replacement
                result.put(replacement + aliasKey.substring(aliasKey.indexOf(".")),
                        entry.getValue());
            } else if (entry.getKey().equals(oldAlias)) {
                result.put(replacement, entry.getValue());
            } else {
                // Not relevant, just put it
                result.put(aliasKey, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Same rule as for orderings, but the result is a linked map so the join order of the rendered
     * query is kept.
     */
    private Map<String, FetchProfile> replaceAliasesInFetchProfiles(final String oldAlias,
            final String replacement, final Map<String, FetchProfile> fetchProfileMap) {
        final Map<String, FetchProfile> result =
                Maps.newLinkedHashMapWithExpectedSize(fetchProfileMap.size());
        for (final Map.Entry<String, FetchProfile> entry : fetchProfileMap.entrySet()) {
            final String aliasKey = entry.getKey();
            // Does alias key start with alias?
            if (aliasKey.startsWith(oldAlias + ".")) {
                // Remove all before first dot and append to replacement
                result.put(replacement + aliasKey.substring(aliasKey.indexOf(".")),
                        entry.getValue());
            } else if (entry.getKey().equals(oldAlias)) {
                result.put(replacement, entry.getValue());
            } else {
                // Not relevant, just put it
                result.put(aliasKey, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Same prefix-or-equal rule; a hash map is enough here because joins are only looked up by
     * key.
     */
    private Map<String, JoinType> replaceAliasesInJoins(final String oldAlias,
            final String replacement, final Map<String, JoinType> joins) {
        final Map<String, JoinType> result = Maps.newHashMapWithExpectedSize(joins.size());
        for (final Map.Entry<String, JoinType> entry : joins.entrySet()) {
            final String aliasKey = entry.getKey();
            // Does alias key start with alias?
            if (aliasKey.startsWith(oldAlias + ".")) {
                // Remove all before first dot and append to replacement
                result.put(replacement + aliasKey.substring(aliasKey.indexOf(".")),
                        entry.getValue());
            } else if (entry.getKey().equals(oldAlias)) {
                result.put(replacement, entry.getValue());
            } else {
                // Not relevant, just put it
                result.put(aliasKey, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Keys are paths and values are aliases, so the prefix rule applies to paths and the equality
     * rule to alias values, e.g. o.items→i with i renamed to i_ gives o.items→i_.
     */
    private BiMap<String, String> replaceAliasesInAliases(final String oldAlias,
            final String replacement, final BiMap<String, String> aliases) {
        final BiMap<String, String> result = HashBiMap.create(aliases.size());
        for (final Map.Entry<String, String> entry : aliases.entrySet()) {
            final String aliasKey = entry.getKey();
            // Does alias key start with alias?
            if (aliasKey.startsWith(oldAlias + ".")) {
                // Remove all before first dot and append to replacement
                result.put(replacement + aliasKey.substring(aliasKey.indexOf(".")),
                        entry.getValue());
            } else if (entry.getValue().equals(oldAlias)) {
                // Use old Key with new Value
                result.put(aliasKey, replacement);
            } else {
                // Not relevant, just put it
                result.put(aliasKey, entry.getValue());
            }
        }
        return result;
    }

    // Appends underscores until the alias is not taken yet
    private String createNewAlias(final String alias, final Map<String, String> aliasToPath,
            final Map<String, String> oldAliasToNewAlias) {
        String newAlias = alias;
        // The do-while adds at least one underscore even when the plain name is free. Existing
        // aliases, the root alias and twins already given are checked, e.g. o with o_ taken gives
        // o__, and o_ then gets o___.
        do {
            newAlias = newAlias + "_";
        } while (aliasToPath.containsKey(newAlias) || oldAliasToNewAlias.containsKey(newAlias)
                || oldAliasToNewAlias.containsValue(newAlias));
        return newAlias;
    }

    /**
     * The maps are new, but the Expression objects and the transformer are the same references, so
     * adding criteria to one instance leaves the other unchanged.
     */
    public QualeNo copy() {
        final QualeNo qualeNo = create(rootEntityName, rootEntityAlias);
        qualeNo.aliases.putAll(aliases);
        qualeNo.fetchProfiles.putAll(fetchProfiles);
        qualeNo.joins.putAll(joins);
        qualeNo.restrictions.addAll(restrictions);
        qualeNo.fromEntities.putAll(fromEntities);
        qualeNo.ordering.putAll(ordering);
        qualeNo.setObjectGraphLoadingMode(objectGraphLoadingMode);
        qualeNo.setResultTransformer(resultTransformer);
        return qualeNo;
    }

    private void appendRestrictionsIfPossible(final StringBuilder queryBuilder,
            final QualeNoBuildContext qualeNoBuildContext) {
        if (!restrictions.isEmpty()) {
            queryBuilder.append(" where ");
            appendRestrictions(queryBuilder, qualeNoBuildContext);
        }
    }

    /**
     * Each fetch profile key yields one join: if the key is an alias value in aliases, its path
     * and the alias are written, otherwise the key is taken as a path with no alias. Example:
     * alias i for o.items with LEFT and EAGER gives " left join fetch o.items i"; a plain path
     * o.tags set LAZY gives " inner join o.tags".
     */
    private void appendJoins(final StringBuilder queryBuilder) {
        for (final Map.Entry<String, FetchProfile> fetchProfile : fetchProfiles.entrySet()) {
            final String associationOrAliasToAssociation = fetchProfile.getKey();
            final FetchProfile profile = fetchProfile.getValue();
            final boolean isAliasToAssociation = aliases.containsValue(associationOrAliasToAssociation);
            // Both createAlias and setFetchProfile put a join type for the key they add, so this
            // lookup finds one for keys added through them.
            final JoinType joinType = joins.get(associationOrAliasToAssociation);
            queryBuilder.append(" ").append(toHQLJoinString(joinType));
            final String hqlFetchProfileString = toHQLFetchProfileString(profile);
            if (hqlFetchProfileString.length() > 0) {
                queryBuilder.append(" ").append(hqlFetchProfileString);
            }
            final String associationPath;
            final String alias;
            if (isAliasToAssociation) {
                associationPath = aliases.inverse().get(associationOrAliasToAssociation);
                alias = associationOrAliasToAssociation;
            } else {
                associationPath = associationOrAliasToAssociation;
                alias = "";
            }
            queryBuilder.append(" ").append(associationPath);
            if (alias.length() > 0) {
                queryBuilder.append(" ").append(alias);
            }
        }
    }

    private void appendRootEntityAliasSelect(final StringBuilder queryBuilder) {
        queryBuilder.append("select ").append(rootEntityAlias).
                append(" from ").append(rootEntityName).append(" ").
                append(rootEntityAlias);
        // Each extra from-entity is written as ", Name alias " after the root, e.g. select o_ from
        // Order o_, Order o.
        for (final Map.Entry<String, String> from : fromEntities.entrySet()) {
            final String entityName = from.getKey();
            final String entityAlias = from.getValue();
            queryBuilder.append(", ").append(entityName).append(" ").append(entityAlias).append(" ");
        }
    }

    private void appendRestrictions(final StringBuilder queryBuilder,
            final QualeNoBuildContext qualeNoBuildContext) {
        Expression prevRestriction = null;
        // The context passed to apply is the one list later reads bind parameters from.
        for (final Expression restriction : restrictions) {
            if (prevRestriction != null) {
                queryBuilder.append(" and ");
            }
            queryBuilder.append(restriction.apply(qualeNoBuildContext));
            prevRestriction = restriction;
        }
    }

    private String toHQLFetchProfileString(final FetchProfile fetchMode) {
        switch (fetchMode) {
            case EAGER:
                return "fetch";
            case LAZY:
                // An empty string tells appendJoins to write no fetch keyword.
                return "";
            default:
                throw new UnsupportedOperationException(fetchMode.name()
                        + " can not be converted to hql fetch strategy string");
        }
    }

    private String toHQLJoinString(final JoinType joinType) {
        switch (joinType) {
            case INNER:
                return "inner join";
            case LEFT:
                return "left join";
            case RIGHT:
                return "right join";
            default:
                throw new UnsupportedOperationException(joinType.name() + " can not be converted to HQL join string");
        }
    }

    /**
     * The mode is read only when the query is built, so it can be changed at any point before list
     * or buildHQLQueryString.
     */
    public QualeNo setObjectGraphLoadingMode(final ObjectGraphLoadingMode objectGraphLoadingMode) {
        if (objectGraphLoadingMode == null) {
            throw new IllegalArgumentException();
        }
        this.objectGraphLoadingMode = objectGraphLoadingMode;
        return this;
    }

    public QualeNo addOrdering(final String path, final Order order) {
        if (order == null) {
            throw new IllegalArgumentException();
        }
        // The path is written as given in the order by clause, e.g. o.name.
        ordering.put(path, order);
        return this;
    }
}
