package com.zalteria.sdk.android.internal.main.dao.query;

import com.zalteria.sdk.android.CriteriaOperator;

import java.util.ArrayList;

/**
 * A single comparison (field, operator, value) with AND and OR terms attached. getQuery renders
 * the chain as flat text; the only grouping is the one and() makes of the terms before it when they
 * hold an OR.
 */
public class ZKCriteria {
    private ArrayList<ZKCriteria> andCriteria;
    private ArrayList<ZKCriteria> orCriteria;
    private String field;
    private String operation;
    private Object value;

    private ZKCriteria(String field, String operation, Object value){
        andCriteria = new ArrayList<>();
        orCriteria = new ArrayList<>();
        this.operation = operation;
        this.field = field;
        this.value = value;
    }

    /**
     * Also adds each of the argument's own AND terms, which and() has already flattened, so nested
     * AND chains are flattened into this one. The argument's OR terms are not lifted.
     */
    private void checkAndAddAnd(ZKCriteria criteria){
        if(criteria.andCriteria.size() > 0){
            for(int c=0; c<criteria.andCriteria.size(); c++){
                andCriteria.add(criteria.andCriteria.get(c));
            }
        }
    }

    /**
     * Also adds each of the argument's own OR terms through or(), which recurses. The argument's
     * AND terms are not lifted.
     */
    private void checkAndAddOr(ZKCriteria criteria){
        if(criteria.orCriteria.size() > 0){
            for(int c=0; c<criteria.orCriteria.size(); c++){
                or(criteria.orCriteria.get(c));
            }
        }
    }

    public static ZKCriteria equal(String field, Object value){
       return get(field, CriteriaOperator.EQUAL, value);
    }

    public static ZKCriteria get(String field, CriteriaOperator operator, Object value) {
       // The operator is stored as its string value, which getQuery writes out verbatim.
       return new ZKCriteria(field, operator.getValue(), value);
    }

    private String getCriteriaToString(ZKCriteria criteria){
        // Field, operator and value are joined with no separator and no quoting. A null value is
        // written as "null".
        return criteria.field + criteria.operation + criteria.value;
    }

    public static ZKCriteria greaterThan(String field, Object value){
        return get(field, CriteriaOperator.GREATER_THAN, value);
    }

    public static ZKCriteria greaterThanEqual(String field, Object value){
        return get(field, CriteriaOperator.GREATER_THAN_EQUAL, value);
    }

    public static ZKCriteria lessThan(String field, Object value){
        return get(field, CriteriaOperator.LESS_THAN, value);
    }

    public static ZKCriteria lessThanEqual(String field, Object value){
        return get(field, CriteriaOperator.LESS_THAN_EQUAL, value);
    }

    public static ZKCriteria notEqual(String field, Object value){
        return get(field, CriteriaOperator.NOT_EQUAL, value);
    }

    /**
     * Returns this, so calls can be chained.
     */
    public ZKCriteria and(ZKCriteria criteria){
        if(orCriteria.size() > 0){
            // The terms built so far hold an OR, so they become one parenthesized comparison
            // that the new term is ANDed with.
            field = "(" + getQuery() + ")";
            operation = "";
            value = "";
            andCriteria.clear();
            orCriteria.clear();
        }
        andCriteria.add(criteria);
        checkAndAddAnd(criteria);
        return this;
    }

    /**
     * Renders all AND terms after the base comparison, then all OR terms, each followed by its own
     * AND terms. An and() after or() has already put the earlier terms in parentheses as the base
     * comparison; otherwise AND binds tighter than OR where the string is evaluated.
     */
    public String getQuery(){
        StringBuilder query = new StringBuilder();
        query.append(getCriteriaToString(this));
        for(int c=0; c<andCriteria.size(); c++){
            query.append(" AND ");
            query.append(getCriteriaToString(andCriteria.get(c)));
        }
        for(int c=0; c<orCriteria.size(); c++){
            query.append(" OR ");
            query.append(getCriteriaToString(orCriteria.get(c)));
            for(ZKCriteria a : orCriteria.get(c).andCriteria){
                query.append(" AND ").append(getCriteriaToString(a));
            }
        }
        return query.toString();
    }

    /**
     * Returns this, so calls can be chained.
     */
    public ZKCriteria or(ZKCriteria criteria){
        orCriteria.add(criteria);
        checkAndAddOr(criteria);
        return this;
    }
}
