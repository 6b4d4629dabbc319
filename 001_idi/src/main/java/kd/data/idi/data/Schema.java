/*
 * Models an analysis scheme made of a start condition, a list of areas holding decisions, a list
 * of grade items and an analysis mode. Its methods walk the areas and grade items for three
 * purposes. They collect the bill properties the decisions need, find whether any part carries
 * control or LC settings, and merge per-template field sets across areas.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;

public class Schema {
    private String number;

    private String name;

    private IDICondition startCondition;

    private List<Area> area;

    private List<GradeItem> grade;

    private String analysisMode;

    private long id;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IDICondition getStartCondition() {
        return startCondition;
    }

    public void setStartCondition(IDICondition startCondition) {
        this.startCondition = startCondition;
    }

    public List<GradeItem> getGrade() {
        return grade;
    }

    public void setGrade(List<GradeItem> grade) {
        this.grade = grade;
    }

    public List<Area> getArea() {
        return area;
    }

    public void setArea(List<Area> area) {
        this.area = area;
    }

    /**
     * Starts from "id" and lets each decision of each area add its own property names to the
     * shared set; an area whose decision list is null or empty adds nothing.
     */
    public Set<String> extractProperties(String billType) {
        Set<String> varSet = new HashSet<>();
        varSet.add("id");
        for (Area area : getArea()) {
            if(area.getDecision() != null && !area.getDecision().isEmpty()) {
                for (Decision decision : area.getDecision()) {
                    decision.extractProperties(varSet,billType);
                }
            }
        }
        return varSet;
    }

    public String getAnalysisMode() {
        return analysisMode;
    }

    public void setAnalysisMode(String analysisMode) {
        this.analysisMode = analysisMode;
    }

    /**
     * 是否存在控制
     */
    public boolean hasControl() {
        //判断决策中是否存在控制
        if(decisionHasControl()) {
            return true;
        }
        //判断评分中是否存在控制
        if(gradeHasControl()) {
            return true;
        }
        // Reached only when neither the areas nor the grade items report control; areas are
        // checked first, so grade items are not visited once an area has control.
        return false;
    }

    /**
     * 决策是否存在控制
     */
    public boolean decisionHasControl() {
        // A null or empty area list counts as no control; the loop stops at the first area that
        // reports control.
        if(area != null && !area.isEmpty()) {
            for (Area a : area) {
                if(a.hasControl()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 评分是否存在控制
     */
    public boolean gradeHasControl() {
        // Same rule for grade items: a null or empty list means false.
        if(grade != null && !grade.isEmpty()) {
            for (GradeItem gradeItem : grade) {
                if(gradeItem.hasControl()) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public boolean hasLC() {
        // True as soon as one area reports LC; a null or empty area list gives false.
        if(area != null && !area.isEmpty()) {
            for (Area a : area) {
                if(a.hasLC()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Map<Long, Set<String>> achieveLcTemplateField(String billType) {
        Map<Long, Set<String>> lcTemplateFieldMap = new HashMap<>(10);
        if(area != null && !area.isEmpty()) {
            for (Area a : area) {
                if(a.hasLC()) {
                     Map<Long, Set<String>> areaLcTemplateFieldMap = a.achieveLcTemplateField(billType);
                    // Merges by template id. The first non-empty set seen for an id is stored as
                    // the very set the area returned, and later sets for that id are added into
                    // it. So areas {1:[a]} and {1:[b], 2:[c]} give {1:[a, b], 2:[c]}. An id whose
                    // stored set is empty is replaced by the next set for it.
                    areaLcTemplateFieldMap.forEach((templateId,fieldSet) -> {
                        Set<String> lcTemplateFieldSet = lcTemplateFieldMap.get(templateId);
                        if (CollectionUtils.isNotEmpty(lcTemplateFieldSet)) {
                            lcTemplateFieldSet.addAll(fieldSet);
                        } else {
                            lcTemplateFieldSet = fieldSet;
                            lcTemplateFieldMap.put(templateId, lcTemplateFieldSet);
                        }
                    });
                }
            }
        }
        return lcTemplateFieldMap;
    }


}
