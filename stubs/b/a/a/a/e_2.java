// Stand-in for the scrambled HTTP header type b.a.a.a.e_2 that the response handler
// com.c.a.a.p receives: one response header, name and value.
package b.a.a.a;

public final class e_2 {
    private final String name;
    private final String value;

    public e_2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
