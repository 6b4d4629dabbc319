/*
 * Describes a paged carousel: the number of pages, the card rows shown, previous and next controls
 * with their icons and styles, an optional page indicator with its current page, and several style
 * maps for the wrapper and the page parts. Each style map stays null until its add method creates
 * a HashMap on the first put, and its setter replaces the map wholesale. The class does not tie
 * page or size to the number of items, so callers must keep them consistent.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 轮播卡片
 */
public class Carousel {

    /**
     * 轮播页的数量
     */
    private int size;

    /**
     * 轮播的所有item
     */
    private List<CardRowModel> items;

    /**
     * Holds the styles for the whole carousel wrapper, filled through addWrapperStyle.
     */
    private Map<String, Object> wrapperStyleMap;

    /**
     * 是否有前一页
     */
    private boolean hasPrevious;

    /**
     * 前一页的图标
     */
    private String previousImage;
    /**
     * 前一页的样式
     */
    private Map<String, Object> previousStyleMap;

    /**
     * 是否有下一页
     */
    private boolean hasNext;

    /**
     * 下一页的图标
     */
    private String nextImage;
    /**
     * 下一页的样式
     */
    private Map<String, Object> nextStyleMap;

    /**
     * 是否显示页码
     */
    private boolean hasPage;

    /**
     * 页码
     */
    private int page;

    /**
     * 页的样式
     */
    private Map<String, Object> pageStyleMap;

    /**
     * pageWrapperStyleMap styles the container around the page indicator, and pageNumberStyleMap
     * below styles the number itself. Each has its own add method.
     */
    private Map<String, Object> pageWrapperStyleMap;

    private Map<String, Object> pageNumberStyleMap;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Appends a row and creates the list on the first call. This does not change size, which must
     * be set separately.
     */
    public void addItems(CardRowModel item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(item);
    }

    public List<CardRowModel> getItems() {
        return items;
    }

    public void setItems(List<CardRowModel> items) {
        this.items = items;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public String getPreviousImage() {
        return previousImage;
    }

    public void setPreviousImage(String previousImage) {
        this.previousImage = previousImage;
    }

    /**
     * Lazily creates the previous-control style map. A repeated key keeps only the last value.
     */
    public void addPreviousStyle(String key, Object value) {
        if (previousStyleMap == null) {
            previousStyleMap = new HashMap<>();
        }
        previousStyleMap.put(key, value);
    }

    public Map<String, Object> getPreviousStyleMap() {
        return previousStyleMap;
    }

    public void setPreviousStyleMap(Map<String, Object> previousStyleMap) {
        this.previousStyleMap = previousStyleMap;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public String getNextImage() {
        return nextImage;
    }

    public void setNextImage(String nextImage) {
        this.nextImage = nextImage;
    }

    /**
     * Works the same way as addPreviousStyle, but for the next control's styles.
     */
    public void addNextStyle(String key, Object value) {
        if (nextStyleMap == null) {
            nextStyleMap = new HashMap<>();
        }
        nextStyleMap.put(key, value);
    }

    public Map<String, Object> getNextStyleMap() {
        return nextStyleMap;
    }

    public void setNextStyleMap(Map<String, Object> nextStyleMap) {
        this.nextStyleMap = nextStyleMap;
    }

    public boolean isHasPage() {
        return hasPage;
    }

    public void setHasPage(boolean hasPage) {
        this.hasPage = hasPage;
    }

    /**
     * Lazily creates the page style map. Values may be of any Object type, not only strings.
     */
    public void addPageStyle(String key, Object value) {
        if (pageStyleMap == null) {
            pageStyleMap = new HashMap<>();
        }
        pageStyleMap.put(key, value);
    }

    public Map<String, Object> getPageStyleMap() {
        return pageStyleMap;
    }

    public void setPageStyleMap(Map<String, Object> pageStyleMap) {
        this.pageStyleMap = pageStyleMap;
    }

    public void addPageWrapperStyle(String key, Object value) {
        if (pageWrapperStyleMap == null) {
            pageWrapperStyleMap = new HashMap<>();
        }
        pageWrapperStyleMap.put(key, value);
    }

    public Map<String, Object> getPageWrapperStyleMap() {
        return pageWrapperStyleMap;
    }

    public void setPageWrapperStyleMap(Map<String, Object> pageWrapperStyleMap) {
        this.pageWrapperStyleMap = pageWrapperStyleMap;
    }

    /**
     * Adds to the outer wrapper style map, creating it on the first call.
     */
    public void addWrapperStyle(String key, Object value) {
        if (wrapperStyleMap == null) {
            wrapperStyleMap = new HashMap<>();
        }
        wrapperStyleMap.put(key, value);
    }

    public Map<String, Object> getWrapperStyleMap() {
        return wrapperStyleMap;
    }

    public void setWrapperStyleMap(Map<String, Object> wrapperStyleMap) {
        this.wrapperStyleMap = wrapperStyleMap;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Lazily creates the page-number style map. setPageNumberStyleMap later replaces it entirely.
     */
    public void addPageNumberStyle(String key, Object value) {
        if (pageNumberStyleMap == null) {
            pageNumberStyleMap = new HashMap<>();
        }
        pageNumberStyleMap.put(key, value);
    }

    public Map<String, Object> getPageNumberStyleMap() {
        return pageNumberStyleMap;
    }

    public void setPageNumberStyleMap(Map<String, Object> pageNumberStyleMap) {
        this.pageNumberStyleMap = pageNumberStyleMap;
    }
}
