/*
 * Holds a set of request fields as a plain mutable bean. Each field has one getter and one setter,
 * which read or overwrite it directly with no validation or copying. Defaults differ by field, so
 * callers should not assume a uniform empty value.
 */
package app.model;

import java.util.ArrayList;

/**
 * Plain mutable holder of request fields; used as the account (NovelConfig.apiClient).
 */
public class ContentRequest {
    /**
     * query, locale, source, code, key and label have no initializer and stay null until set.
     * name, url, subtitle, title and description start as empty strings instead.
     */
    private String query;
    private String locale;
    private String source;
    private String name = "";
    private String code;
    private String url = "";
    private String key;
    private String label;
    /**
     * The numeric and flag fields are boxed types whose setters accept null. A caller that unboxes
     * a getter's result after a null was stored gets a NullPointerException. Until set, they hold
     * 0, false or, for pageSize, 20.
     */
    private Integer offset = 0;
    private String subtitle = "";
    private Boolean enabled = false;
    private Integer count = 0;
    private Integer limit = 0;
    private Integer index = 0;
    private String title = "";
    private String description = "";
    /**
     * A raw list, created empty for each instance, so element types are not checked at compile
     * time.
     */
    private ArrayList items = new ArrayList<>();
    private Integer pageSize = 20;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getOffset() {
        return offset;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this request.
     */
    public ArrayList getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setLabel(String x) {
        label = x;
    }

    public void setIndex(Integer startIndex) {
        index = startIndex;
    }

    public void setQuery(String x) {
        query = x;
    }

    public void setCode(String x) {
        code = x;
    }

    public void setLocale(String x) {
        locale = x;
    }

    public void setOffset(Integer x) {
        this.offset = x;
    }

    public void setEnabled(Boolean x) {
        this.enabled = x;
    }

    public void setSource(String x) {
        this.source = x;
    }

    public void setPageSize(Integer x) {
        this.pageSize = x;
    }

    public void setCount(Integer x) {
        this.count = x;
    }

    public void setLimit(Integer x) {
        this.limit = x;
    }

    public void setKey(String x) {
        this.key = x;
    }

    public void setName(String x) {
        this.name = x;
    }

    public void setUrl(String x) {
        this.url = x;
    }

    public void setSubtitle(String x) {
        this.subtitle = x;
    }

    /**
     * Stores the caller's list reference, not a copy; passing null makes getItems return null.
     */
    public void setItems(ArrayList x) {
        items = x;
    }

    public String getQuery() {
        return query;
    }

    public String getLocale() {
        return locale;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }
}
