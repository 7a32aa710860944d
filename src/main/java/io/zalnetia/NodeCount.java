package io.zalnetia;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder node. The deep counts add up everything below it, while directChildren counts only its
 * immediate entries.
 */
public class NodeCount {

  private long inode; // Идентификатор текущей ноды
  private int deepFiles; // Количество всех файлов в глубине
  private int deepFolders; // Количество всех папок в глубине
  private int directChildren; // Количество файлов и папок, которые лежат прямо в данной папке (глубина = 1 уровень)

  // Дочерние ноды (папки) данной папки
  private List<NodeCount> children;


  public NodeCount(long inode) {
    this.inode = inode;
    this.deepFiles = 0;
    this.deepFolders = 0;
    this.directChildren = 0;
    this.children = new ArrayList<>();
  }

  public long getInode() {
    return inode;
  }

  public void incDeepFiles() {
    deepFiles++;
  }

  public int getDeepFiles() {
    return deepFiles;
  }

  public void incDeepFolders() {
    deepFolders++;
  }

  public int getDeepFolders() {
    return deepFolders;
  }

  public void incDirectChildren() {directChildren++;}

  public int getDirectChildren() {
    return directChildren;
  }

  /**
   * Folds the child's counts into this node as they are at this moment; later increments on the
   * child are not carried up. Example: a child with 3 deep files and 1 deep folder adds 3 and 1
   * here. The child folder itself is not counted, and neither is directChildren.
   */
  public void addChild(NodeCount child) {
    children.add(child);
    deepFiles += child.getDeepFiles();
    deepFolders += child.getDeepFolders();
  }

  public List<NodeCount> getChildren() {
    return children;
  }

  /**
   * @return сумма файлов и папок в глубине для текущей ноды
   */
  public int getDeepCount() {
    // Example: 3 files and 1 folder give 4.
    return deepFiles + deepFolders;
  }

  @Override
  public String toString() {
    return "NodeCount{" +
            "inode=" + inode +
            ", numOfDeepFiles=" + deepFiles +
            ", numOfDeepFolders=" + deepFolders +
            ", numOfDirectChilds=" + directChildren +
            '}';
  }



}
