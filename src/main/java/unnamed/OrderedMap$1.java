package unnamed;

public class OrderedMap$1 {
    public OrderedMap$1() {
        super();
        return;
    }
}
