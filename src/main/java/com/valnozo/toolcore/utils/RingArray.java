/*
 * Holds up to a power-of-two number of elements in a circular array, overwriting the oldest once
 * full. Indexes wrap with a bitmask rather than a modulo; mHead marks the oldest element and
 * mLength counts the stored ones.
 */
package com.valnozo.toolcore.utils;

public class RingArray<E> {
	private E[] mElements;
	private int mCapacityBitmask;
	private int mHead;
	private int mLength;

	public RingArray() {
		this(8);
	}
	
	/**
	 * A capacity that is not a power of two is rounded up, e.g. 5 becomes 8, so capacity - 1 is an
	 * all-ones mask.
	 */
	public RingArray(int capacity) {
		if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive");
        }

        // round up to the next power of two
        if (Integer.bitCount(capacity) != 1) {
            capacity = Integer.highestOneBit(capacity) << 1;
        }

        mCapacityBitmask = capacity - 1;
        mElements = (E[]) new Object[capacity];
	}

	/**
	 * When full, the new element lands on the head slot, so the head moves on and the oldest is
	 * lost; e.g. with capacity 4 and head 0, a fifth add writes slot 0 and moves head to 1.
	 */
	public final void add(E e) {
        int newIndex = (mHead + mLength) & mCapacityBitmask;
        mElements[newIndex] = e;
        if (mLength < mElements.length) {
            mLength++;
        }

        if (newIndex == mHead && mLength == mElements.length) {
            mHead = (mHead + 1) & mCapacityBitmask;
        }
    }
	
	public final void clear () {
		mHead = 0;
		mLength = 0;
		for (int i=0; i<mElements.length; i++)
			mElements[i] = null;
	}
	
    public final E get(int position) {
        if (position < 0 || position >= mLength) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // e.g. capacity 4, head 3: position 1 maps to (3 + 1) & 3 = 0.
        position = (mHead + position) & mCapacityBitmask;
        return mElements[position];
    }

    public final E getFirst() {
        if (mLength == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return mElements[mHead];
    }

    public final E getLast() {
        if (mLength == 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
       
        return mElements[(mHead + mLength - 1) & mCapacityBitmask];
    }

    public final boolean isEmpty() {
        return mLength == 0;
    }

    public final int size() {
        return mLength;
    }
}
