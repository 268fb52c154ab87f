/*
 * Serializable holder that keeps the given TaskClass list by reference; getTaskList returns that
 * same list, null included.
 */
package com.cynolin.mobiliteam.core.parsers;

import com.cynolin.mobiliteam.core.domain.TaskClass;

import java.io.Serializable;
import java.util.List;

public class DataWrapper implements Serializable {

  private static final long serialVersionUID = -6185492914362765821L;

  private List<TaskClass> taskList;

  public DataWrapper(List<TaskClass> data) {
    this.taskList = data;
  }

  public List<TaskClass> getTaskList() {
    return taskList;
  }
  
}
