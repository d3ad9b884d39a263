/*
 * Builds one SelectQuery on the content collection (category equal to music, ordered by priority
 * descending, at most five rows) and runs it twice through the collection's ResourceDomainWrapper.
 * With the debug request attribute set, the wrapper returns a single Resource whose id and query
 * property are the generated SQL and whose parameters property lists the bound values in order.
 * Once the attribute is removed, the same query runs against the test database and returns its
 * rows.
 */
package com.ibm.websphere.personalization.debug.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.resources.Resource;
import com.ibm.websphere.personalization.resources.ResourceDomainWrapper;
import com.ibm.websphere.personalization.resources.collections.ResourceCollectionRegistry;
import com.ibm.websphere.personalization.testdb.TestDatabase;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Limit;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.OrderByExpression;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;

import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

/**
 * With the request attribute ibmpersonalization:debug:query set, a resource domain
 * wrapper returns the query as SQL instead of running it.
 */
public class QueryGeneratingResourceManagerTest {

    @Test
    public void theDebugAttributeReturnsTheQueryInsteadOfItsResults() throws Exception {
        TestDatabase.setUp();
        RequestContext context = PersonalizationContext.getRequestContext(new PznRequestObjectImplementor());
        ResourceDomainWrapper content = ResourceCollectionRegistry.getResourceCollection("content", context).getResourceDomain(context);
        SelectQuery query = new SelectQuery();
        query.setPredicate(new Condition(new Attribute("category"), new Operator("="), new Value("music")));
        OrderBy orderBy = new OrderBy();
        // The operator DES comes out as DESC in the generated ORDER BY clause.
        orderBy.addOrderByExpression(new OrderByExpression(new Operator("DES"), new Attribute("priority")));
        query.setOrderBy(orderBy);
        query.setLimit(new Limit(5));

        // Set as a request attribute through the context; the wrapper checks it on each call, as
        // the run after its removal shows.
        context.setRequestAttribute(ResourceDomainWrapper.QUERY_DEBUG_KEY, "true");
        Enumeration shown = content.findResourcesByQuery(query, context);
        Resource dump = (Resource) shown.nextElement();
        assertFalse(shown.hasMoreElements());
        // The value music is not inlined: the clause carries a ? placeholder, and the value goes
        // into the parameters list.
        assertEquals("WHERE category = ? ORDER BY priority DESC FETCH FIRST 5 ROWS ONLY", dump.getId());
        assertEquals(dump.getId(), dump.get(QueryGeneratingResourceManager.QUERY_PROPERTY));
        assertEquals(Arrays.asList("music"), dump.get(QueryGeneratingResourceManager.PARAMETERS_PROPERTY));

        context.removeRequestAttribute(ResourceDomainWrapper.QUERY_DEBUG_KEY);
        Enumeration run = content.findResourcesByQuery(query, context);
        // c3 comes before c4 because the music rows are ordered by descending priority.
        assertEquals("c3", ((Resource) run.nextElement()).getId());
        assertEquals("c4", ((Resource) run.nextElement()).getId());
        assertFalse(run.hasMoreElements());
    }
}
