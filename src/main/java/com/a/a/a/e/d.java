package com.a.a.a.e;

import com.a.a.a.b.k;
import com.a.a.a.d_2;
import com.a.a.a.l;
import com.a.a.a.m;

import java.io.Serializable;

/**
 * Pretty printer that indents object and array contents through
 * exchangeable indenters.
 */
public class d
    implements l, Serializable
{
    /**
     * Default root-level separator: a single space character.
     */
    public final static k a_3 = new k(" ");

    /**
     * Current nesting depth, handed to the indenters.
     */
    protected transient int f;

    protected b b = a.a;

    protected b c_3 = com.a.a.a.e.c.b;

    /**
     * Whether the separator between field name and value is written
     * with surrounding spaces (" : ") or without (":").
     */
    protected boolean e = true;

    /**
     * Separator to print in-between root-level values, if any.
     */
    protected final m d_3;

    public d()
    {
        this(a_3);
    }

    /**
     * @param separator Separator to use, if any; null means "no separator"
     */
    public d(m separator)
    {
        d_3 = separator;
    }

    @Override
    public void a(d_2 generator) {
        if (d_3 != null) {
            generator.b(d_3);
        }
    }

    @Override
    public void a(d_2 generator, int count)
    {
        if (!c_3.a()) {
            --f;
        }
        if (count > 0) {
            c_3.a(generator, f);
        } else {
            generator.a(' ');
        } 
        generator.a('}');
    }

    @Override
    public void b(d_2 generator)
    {
        generator.a('{');
        if (!c_3.a()) {
            ++f;
        } 
    }

    @Override
    public void b(d_2 generator, int count)
    {
        if (!b.a()) {
            --f;
        } 
        if (count > 0) {
            b.a(generator, f);
        } else {
            generator.a(' ');
        } 
        generator.a(']');
    }

    @Override
    public void c(d_2 generator)
    {
        generator.a(',');
        c_3.a(generator, f);
    }

    @Override
    public void d(d_2 generator)
    {
        if (e) {
            generator.c(" : ");
        } 
        else {
            generator.a(':');
        }
    }

    @Override
    public void e(d_2 generator)
    {
        if (!b.a()) {
            ++f;
        } 
        generator.a('[');
    }

    @Override
    public void f(d_2 generator)
    {
        generator.a(',');
        b.a(generator, f);
    }

    @Override
    public void g(d_2 generator)
    {
        b.a(generator, f);
    }

    @Override
    public void h(d_2 generator)
    {
        c_3.a(generator, f);
    }

    public interface b
    {
        void a(d_2 generator, int level);
        boolean a();
    }

    /**
     * Indenter that writes nothing.
     */
    public static class c
        implements b, Serializable
    {
        public static final c c = new c();

        @Override
        public void a(d_2 generator, int level)
        {
        }

        @Override
        public boolean a()
        {
            return true;
        }
    }

    /**
     * Indenter that writes a single space.
     */
    public static class a extends c
    {
        public static final a a = new a();

        @Override
        public void a(d_2 generator, int level)
        {
            generator.a(' ');
        }

        @Override
        public boolean a()
        {
            return true;
        }
    }
}
