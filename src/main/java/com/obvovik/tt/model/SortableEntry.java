/*
 * An entry that sorts by numberText read as an integer, highest first. Entries without numberText
 * go last; the name, score, level, tag and data fields play no part in the order.
 */
package com.obvovik.tt.model;

// 排序类需要实现Comparable接口，重写compareTo()方法
public class SortableEntry  implements Comparable
{
    public String tag;
	 
    public String name = null ;
    public String numberText = null ;
    public Float score = 0f ;
    public int level = 0 ;
    public byte[] data = null ;
    
    public int compareTo(Object object) {
          	SortableEntry theEntry = (SortableEntry) object ;     
          	return compareWith(theEntry);
    }
    
    /**
     * For example, "7" vs "3" gives -1 so 7 sorts first, null vs "3" gives 1, and both null gives
     * 0.
     */
    public int compareWith(SortableEntry theEntry) {
    	      int cp =0 ;
    	
            // 比较权值，如果有一个为null，则为有效者有先 
    	        if(this.numberText != null || theEntry.numberText != null ) {
    	            if(this.numberText == null && theEntry.numberText != null ) {
    	                    cp = 1 ;
    	            }
    	            else if(this.numberText != null && theEntry.numberText == null ) {
    	                    cp = -1;
    	            }
    	            else if( this.getNumber() > theEntry.getNumber()) {
    	                    cp = -1;
    	            }
    	            else if( this.getNumber() < theEntry.getNumber()) {
    	                    cp = 1;
    	            }
    	            else {
    	                    cp = 0 ;
    	            }
    	        }
    	        return cp ;
    }
    
    public int getNumber() 
	{
    	// Any non-null numberText must be decimal integer text, or parseInt throws
    	// NumberFormatException in the middle of a sort.
    	return Integer.parseInt(numberText);
	}
}
