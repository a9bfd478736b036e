public class MakeResources { public static void main(String[] a) {} }
