package com.ibm.websphere.personalization.resources;

import com.ibm.websphere.personalization.PersConfig;
import com.ibm.websphere.personalization.PznRequestObjectImplementor;
import com.ibm.websphere.personalization.RequestContext;
import com.ibm.websphere.personalization.context.PersonalizationContext;
import com.ibm.websphere.personalization.testdb.TableResource;
import com.ibm.websphere.query.base.Attribute;
import com.ibm.websphere.query.base.Condition;
import com.ibm.websphere.query.base.Operator;
import com.ibm.websphere.query.base.OrderBy;
import com.ibm.websphere.query.base.OrderByExpression;
import com.ibm.websphere.query.base.SelectQuery;
import com.ibm.websphere.query.base.Value;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** What the resources tests share. */
final class ResourceTestSupport {

	private ResourceTestSupport() {
	}

	/** A request context as the program makes one for an in-memory request. */
	static RequestContext context() {
		return PersonalizationContext.getRequestContext(new PznRequestObjectImplementor());
	}

	/** A select query of the resources whose property equals the value, ordered by orderBy. */
	static SelectQuery query(String property, String value, String orderBy) {
		SelectQuery query = new SelectQuery();
		query.setPredicate(new Condition(new Attribute(property, Types.VARCHAR), new Operator("="), new Value(value, Types.VARCHAR)));
		OrderBy order = new OrderBy();
		order.addOrderByExpression(new OrderByExpression(new Operator("ASC"), new Attribute(orderBy)));
		query.setOrderBy(order);
		return query;
	}

	/** The ids of the enumerated resources, in order. */
	static List<String> ids(Enumeration resources) {
		List<String> ids = new ArrayList<String>();
		while (resources.hasMoreElements()) {
			ids.add(((Resource) resources.nextElement()).getId());
		}
		return ids;
	}

	/** A user as a resource. */
	static TableResource user(String id, String name, String city) {
		TableResource user = new TableResource();
		user.put("id", id);
		user.put("name", name);
		user.put("city", city);
		return user;
	}
}
