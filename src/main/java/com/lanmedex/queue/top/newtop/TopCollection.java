/*
 * Keeps approximate top-N statistics: it counts how often each key arrives and adds up each key's
 * attribute values so that the most frequent keys can be handed to a ResultProcess. Keys sit in
 * groups along a doubly linked list ordered by count, with nodeMap pointing each key at its node
 * and attrSum holding its AnalyseResult. Each doStatistics call first moves or inserts the key in
 * the list, which may evict keys or push and reset everything when nodeMap is full, and then
 * accumulates the attributes into the current attrSum. All public entry points that touch the
 * three structures synchronize on the instance.
 */
package com.lanmedex.queue.top.newtop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopCollection  {

    /**
     * Points each tracked key at the list node whose group set holds it; every move between groups
     * in updateMapandLink rewrites this entry so that the map and the sets stay in step.
     */
    private Map<Object,LinkNode<Group>> nodeMap;
    /**
     * Values are always AnalyseResult objects, cast back in updateAttr; entries are removed
     * together with nodeMap entries in removeKeys.
     */
    private Map<Object,Object> attrSum;
    /**
     * Ordered head to tail by rising count. A group's frequency is its count minus the previous
     * node's count, so a key's count is the sum of frequencies from the head to its node, e.g.
     * {1:B} -> {2:A} means B=1 and A=3.
     */
    private LinkList<Group> linkList;
    private ResultProcess resultProcess; //结果处理

    private int maxMapSize;
    private int innerMaxMapSize=1000;            //innerMap最大值

    /**
     * Limits the number of list nodes; once reached, a tail key that shares its group is left
     * where it is and its count is not raised.
     */
    private int maxLinkSize;

    private int outPushSize=10;              //外层树推出的节点数
    private int innerPushSize=10;            //内层树推出的节点数
    private boolean fullPush=true;

    public TopCollection(ResultProcess resultProcess,int maxMapSize){
        this.resultProcess=resultProcess;
        this.maxMapSize=maxMapSize;
        linkList=new LinkList<>();
        nodeMap=new HashMap<>(this.maxMapSize);
        attrSum=new HashMap<>(this.maxMapSize);
        // Default is half the map size, e.g. maxMapSize 1000 gives 500 nodes.
        this.maxLinkSize=maxMapSize/2;
    }

    public TopCollection setInnerMaxMap(int innerMax){
        this.innerMaxMapSize=innerMax;
        return this;
    }

    public TopCollection setMaxLinkSize(int maxLinkSize){
        this.maxLinkSize=maxLinkSize;
        return this;
    }

    public TopCollection setOutPushSize( int outPushSize){
        this.outPushSize=outPushSize;
        return this;
    }

    public TopCollection setInnerPushSize(int innerPushSize){
        this.innerPushSize=innerPushSize;
        return this;
    }

    public TopCollection setFullPush(boolean fullPush){
        this.fullPush=fullPush;
        return this;
    }

    public synchronized void doStatistics(Object key, long[] attrvalues, String[] others) throws Exception{
        // The list update runs first because it may push and reset all maps; the attributes then
        // land in the fresh attrSum rather than in one that was already handed off.
        updateMapandLink(key);
        updateAttr(key,attrvalues,others);
    }

    public synchronized void doStatistics(Object key, long[] attrvalues, String[] others, Object[] innerKeys) throws Exception{
        updateMapandLink(key);
        updateAttr(key,attrvalues,others,innerKeys);
    }

    /**
     * Raises the key's count by one by moving it one step toward the tail, or inserts it with
     * count 1. Trace: A arrives -> {1:A}; B -> {1:A,B}; A -> {1:B}->{1:A}; A -> {1:B}->{2:A}; B ->
     * {2:B}->{1:A}, giving B=2 and A=3.
     */
    private void updateMapandLink(Object key){
        LinkNode<Group> node=nodeMap.get(key);
        if (node!=null) {
            //更新链表位置
            Group currentGroup=node.element;                        //目前page所在group
            LinkNode<Group> nextNode=node.next;                     //page在link中向后移动一位
            if (nextNode!=null) {                                   //如果有下一个节点
                Group nextGroup=nextNode.element;
                // A next delta above 1 means no node holds exactly this key's count plus one, so
                // one must be made or this node's delta raised.
                if (nextGroup.getFrequency()>1){                    //情形1，下一节点的frequency>1，需要新建组
                    if (currentGroup.getSet().size()<=1){
                        //如果如果当前组只有自己
                        currentGroup.incFrequency();
                        nextGroup.decFrequency();
                    }else{
                        Group newGroup=new Group();                         //新建一个组
                        newGroup.setFrequency(1);                           //赋值
                        newGroup.getSet().add(key);                         //同上
                        LinkNode<Group> insertNode=new LinkNode<>(newGroup);//新节点
                        try {
                            // A failed insert is only printed; the steps below still run.
                            linkList.insertNodeAfter(insertNode,node);
                        }catch (Exception e){
                            System.out.println(linkList.getSize());
                            e.printStackTrace();
                        }
                        nextGroup.decFrequency();                           //下一组freq-1
                        currentGroup.getSet().remove(key);                  //从当前组删除自己
                        nodeMap.put(key,insertNode);                //新节点
                    }
                }else{                                              //情形2， 下一节点frequency为1，直接添加到该节点
                    if (currentGroup.getSet().size()<=1){               //如果当前节点已经只剩下1个元素
                        // Next delta is 1, so the next group already has the wanted count; it
                        // absorbs this node's delta so that its own count is unchanged after this
                        // node is deleted.
                        nextGroup.setFrequency(nextGroup.getFrequency()+currentGroup.getFrequency());   //情形1，直接将该节点合并到后面的节点
                        nextGroup.getSet().add(key);                        //添加到下一节点
                        linkList.deleteNode(node);                          //删除节点
                        nodeMap.put(key,nextNode);                  //新节点
                    } else{ //如果当前节点除了自己，还有别的元素
                        currentGroup.getSet().remove(key);                        //删除自己
                        nextGroup.getSet().add(key);                        //添加到下一节点
                        nodeMap.put(key,nextNode);
                    }
                }
            } else {               //如果已经是尾节点，不需要去节点
                // Uses ==1 here, while the branches above use <=1.
                if (currentGroup.getSet().size()==1){               //如果当前组只有自己，那么直接freq++
                    currentGroup.incFrequency();
                }else{
                    // When the list is at maxLinkSize this branch does nothing and the key keeps
                    // its count.
                    if (linkList.getSize()<maxLinkSize){
                        currentGroup.getSet().remove(key);                        //删除自己
                        Group newgroup=new Group();                     //新建一个组
                        newgroup.setFrequency(1);                       //同上
                        newgroup.getSet().add(key);                     //添加自己
                        LinkNode<Group> newNode=new LinkNode<>(newgroup);//创建新的node
                        linkList.addLast(newNode);                          //添加到尾节点
                        nodeMap.put(key,newNode);                   //新节点
                    }
                }
            }
        } else  {//如果没有链接,创建一个新的
            //放入nodeMap和List中
            if (nodeMap.size()>=maxMapSize){
                // With fullPush the top outPushSize keys are pushed and every key is dropped by
                // the reset in getResultMap; otherwise only the lowest groups returned by the list
                // are evicted.
                if (fullPush){
                    pushResultMap(outPushSize);
                }else{
                    //系统内存不满的时候可以尝试逐个移出
                    removeLower();
                }
            }

            if (linkList.isEmpty()){
                Group newGroup=new Group();
                newGroup.setFrequency(1);
                newGroup.getSet().add(key);
                LinkNode<Group> first=new LinkNode<>(newGroup);
                linkList.setFirst(first);
                nodeMap.put(key,first);
            }else{
                LinkNode<Group> oldfirst=linkList.getFirst();
                Group firstgroup=oldfirst.element;
                // A head delta of 1 is the count-1 group, which a new key joins directly.
                if (firstgroup.getFrequency()==1){
                    firstgroup.getSet().add(key);
                    nodeMap.put(key,oldfirst);
                }else{
                    Group newGroup=new Group();
                    newGroup.setFrequency(1);
                    newGroup.getSet().add(key);
                    LinkNode<Group> newFirst=new LinkNode<>(newGroup);
                    linkList.setFirst(newFirst);
                    // The new head contributes 1 to every later count, so lowering the old head's
                    // delta keeps its keys' counts unchanged.
                    firstgroup.decFrequency();
                    nodeMap.put(key,newFirst);
                }
            }
        }
    }

    private void updateAttr(Object key, long[] attrs, String[] fixedStrings){


        AnalyseResult analyseResult= (AnalyseResult) attrSum.get(key);
        if (analyseResult!=null){
            analyseResult.accumulate(attrs).setFixedAttrs(fixedStrings);
        }else{
            analyseResult=new AnalyseResult();
            attrSum.put(key,analyseResult);
            analyseResult.accumulate(attrs).setFixedAttrs(fixedStrings);
        }


    }

    private void updateAttr(Object key, long[] attrs, String[] fixedStrings,Object[] innerKeys){
        AnalyseResult analyseResult= (AnalyseResult) attrSum.get(key);
        if (analyseResult!=null){
            analyseResult.accumulate(attrs).setFixedAttrs(fixedStrings).accumulateInners(innerKeys,attrs,fixedStrings);
        }else{
            // The inner sizes are applied only when the key is first seen through this variant; a
            // key first created by the other updateAttr keeps a default AnalyseResult.
            analyseResult=new AnalyseResult(innerMaxMapSize,innerPushSize);
            attrSum.put(key,analyseResult);
            analyseResult.accumulate(attrs).setFixedAttrs(fixedStrings).accumulateInners(innerKeys,attrs,fixedStrings);
        }
    }

    private void removeLower(){
        List<LinkNode<Group>> delNodes=linkList.removeLower();
        removeKeys(delNodes);
    }

    private void removeLower(int number){//内存不满的时候可以尝试移出
        List<LinkNode<Group>> delNodes=linkList.removeLower(number);
        removeKeys(delNodes);
    }

    /**
     * Drops every key of the removed groups from both maps, so that later calls treat them as new
     * keys.
     */
    private void removeKeys(List<LinkNode<Group>> delNodes){
            for (LinkNode<Group> linkNode:delNodes){
                Group group=linkNode.element;
                Set<Object> keys=group.getSet();
                for (Object key:keys){
                    nodeMap.remove(key);
                    attrSum.remove(key);
                }
            }
    }


    public void pushResultList() {
    }

    public void pushResultList(int number){
    }

    public synchronized void pushResultMap() {
        // Hands over the live attrSum; reset then replaces the fields, so this object does not
        // write to the handed map again.
        resultProcess.dealMapResult(attrSum);
        reset();
    }

    public synchronized void pushResultMap(int number) {
        Map<Object, Object> resultMap=getResultMap(number);
            // Null means the list was empty: nothing is pushed and nothing is reset.
            if (resultMap==null){
                return;
            }
        resultProcess.dealMapResult(resultMap);
    }

    /**
     * Walks from the tail, the most frequent keys, toward the head, and returns up to number keys.
     * All statistics are reset afterwards, including keys that were not returned.
     */
    public synchronized HashMap getResultMap(int number){
        LinkNode<Group> last=linkList.getLast();                     //链表尾部
        if(last==null){
            return null;
        }
        Map<Object,Object> resultMap=new HashMap<>();
        // number counts keys, not groups; when a group is cut part way, the iteration order of its
        // set decides which keys are taken.
        while (last!=null&&number>0){
            Group group=last.element;
            Set<Object> objectSet=group.getSet();
                for(Object object:objectSet) {
                    Object analyseRes=attrSum.get(object);
                    resultMap.put(object,analyseRes);

                number--;
                if (number<=0)
                    break;
            }
            last=last.prev;                          //向前移动一个
        }
        // Runs whenever the list was non-empty, so this is also what clears state for
        // pushResultMap(int).
        reset();
        return (HashMap) resultMap;
    }

    public synchronized HashMap getResultMap(){
        // The key count used here is innerPushSize, not outPushSize.
        return getResultMap(innerPushSize);
    }



    private synchronized void reset(){
        nodeMap =new HashMap<>(maxMapSize);                     //indexMap
        attrSum=new HashMap<>(maxMapSize);               //结果MAP
        linkList=new LinkList<>();                              //双向链表
    }


}
