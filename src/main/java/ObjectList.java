/**
 * Holds an Object array sized at construction plus a growth percentage, with defaults of capacity
 * 10 and growth 75.
 */
public class ObjectList {

    
    private Object[] items;
    private int growthPercent;
    
    public ObjectList() {
        this(10, 75);
    }
    
    public ObjectList(int initialCapacity) {
        this(initialCapacity, 75);
    }

    public ObjectList(int initialCapacity, int growthPercent) {
        this.items = new Object[initialCapacity];
        this.growthPercent = growthPercent;
    }
    
    
}
