package com.eltator.pyramidui;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;

/**
 * One animation made by animCreate: its animators run together in animatorSet.
 */
public class Animation
{
    public int id;
    public AnimatorSet animatorSet;
    public ArrayList<Animator> animators = new ArrayList<Animator>();
}
